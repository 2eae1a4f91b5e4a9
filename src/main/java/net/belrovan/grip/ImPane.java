package net.belrovan.grip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.belrovan.image.Image;
import net.belrovan.image.Image8;
import net.belrovan.image.Image8or16Base;

/**
 * Paints an {@link Image} at full size from its top-left corner, with a {@link GlassPane}
 * laid over it, so that both use image coordinates. It is shown in a scroll pane.
 */
@SuppressWarnings( "serial" )
public class ImPane extends JPanel
{
	/** The image shown. */
	private Image image;

	/** The overlay, or null. */
	private final GlassPane glassPane;

	/** The picture painted, made from the image by {@link #redisplay()}. */
	private BufferedImage picture = null;

	/**
	 * Creates a pane showing an image.
	 *
	 * @param image the image to show, or null for a new black 8-bit colour image
	 * @param width width of the new image when image is null
	 * @param height height of the new image when image is null
	 * @param glassPane the overlay to lay over the image, or null
	 */
	public ImPane( Image image, int width, int height, GlassPane glassPane )
	{
		// With no layout manager, doLayout() below alone places the glass pane.
		super( null );
		// A null image is replaced by a black image with three 8-bit bands.
		this.image = ( null == image ) ? new Image8( width, height, 3 ) : image;
		this.glassPane = glassPane;
		if( null != glassPane )
			add( glassPane );
		setBackground( Color.darkGray );
		redisplay( );
	}

	/**
	 * @return the image shown
	 */
	public Image getImage( )
	{
		return image;
	}

	/**
	 * Shows another image.
	 *
	 * @param image the new image
	 */
	public void setImage( Image image )
	{
		this.image = image;
		redisplay( );
	}

	/**
	 * Makes the picture again from the image, after its pixels or size changed, and repaints.
	 */
	public void redisplay( )
	{
		// 8- and 16-bit images give their own BufferedImage; other depths are rendered at scale 1,
		// that is at full size.
		if( image instanceof Image8or16Base )
			picture = ( (Image8or16Base) image ).getBufferedImage( );
		else
			picture = image.scaleDownForDisplay( 1 );
		// The preferred size follows the image, so the scroll pane must lay out again when the
		// size changes.
		revalidate( );
		repaint( );
	}

	/**
	 * The pane wants the size of the image.
	 */
	@Override
	public Dimension getPreferredSize( )
	{
		return new Dimension( image.getWidth( ), image.getHeight( ) );
	}

	/**
	 * The overlay covers the whole pane.
	 */
	@Override
	public void doLayout( )
	{
		if( null != glassPane )
			glassPane.setBounds( 0, 0, getWidth( ), getHeight( ) );
	}

	/**
	 * Paints the picture at the top-left corner.
	 */
	@Override
	protected void paintComponent( Graphics g )
	{
		super.paintComponent( g );
		if( null != picture )
			g.drawImage( picture, 0, 0, null );
	}
}
