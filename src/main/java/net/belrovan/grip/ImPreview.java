package net.belrovan.grip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;

import net.belrovan.image.Image;
import net.belrovan.image.Image8;

/**
 * A small preview: the centre of an image, rendered at full scale by an
 * {@link ImPreviewActor} into an 8-bit image the size of the preview.
 */
@SuppressWarnings( "serial" )
public class ImPreview extends JComponent
{
	/** Width and height of the preview. */
	private static final int SIZE = 300;

	/** The image previewed. */
	private final Image image;

	/** What renders the preview. */
	private final ImPreviewActor actor;

	/** The rendered preview, or null before the first refresh. */
	private Image8 preview = null;

	/**
	 * Creates a preview and renders it.
	 *
	 * @param image the image previewed
	 * @param actor what renders the preview
	 */
	public ImPreview( Image image, ImPreviewActor actor )
	{
		this.image = image;
		this.actor = actor;
		Dimension d = new Dimension( SIZE, SIZE );
		setPreferredSize( d );
		setSize( d );
		refresh( );
	}

	/**
	 * Renders the preview again and repaints it.
	 */
	public void refresh( )
	{
		// The window is at most 300 x 300; a smaller image is previewed whole.
		int w = Math.min( SIZE, image.getWidth( ) );
		int h = Math.min( SIZE, image.getHeight( ) );
		// Only one-band images stay grey; any other number of bands is rendered into three.
		int nBands = ( 1 == image.getNBands( ) ) ? 1 : 3;
		Image8 dst = new Image8( w, h, nBands );
		// The centre is rounded down: a 1001 x 800 image gives (500, 400).
		actor.previewAction( image, dst, new Point( image.getWidth( ) / 2, image.getHeight( ) / 2 ),
			w, h );
		// The shown preview is replaced only once the new one is fully rendered.
		preview = dst;
		repaint( );
	}

	/**
	 * Paints the preview in the middle of a black square.
	 */
	@Override
	protected void paintComponent( Graphics g )
	{
		g.setColor( Color.black );
		g.fillRect( 0, 0, getWidth( ), getHeight( ) );
		if( null != preview )
			g.drawImage( preview.getBufferedImage( ), ( getWidth( ) - preview.getWidth( ) ) / 2,
				( getHeight( ) - preview.getHeight( ) ) / 2, null );
	}
}
