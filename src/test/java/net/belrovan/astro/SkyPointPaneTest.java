package net.belrovan.astro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.belrovan.Angle;
import net.belrovan.Dialogs;

/**
 * The sky position dialogue: conversion between hours and degrees, change of epoch with proper
 * motion, its Close button; and SkyVector's negative separation.
 */
class SkyPointPaneTest
{
	SkyPointDialogue dialogue;
	List<JTextField> f;

	@BeforeAll
	static void closeDialogues()
	{
		Dialogs.autoClose();
	}

	@BeforeEach
	void clear()
	{
		Dialogs.clear();
	}

	@AfterEach
	void tidy()
	{
		// dialogue stays null in tests that open none, such as the separation test.
		if (null != dialogue)
			dialogue.dispose();
		Dialogs.clear();
	}

	/** Fields: 0 name, 1-3 RA h m s, 4 RA degrees, 5-7 Dec d m s, 8 Dec degrees, 9 epoch, 10-11 proper motion. */
	void open() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> dialogue = new SkyPointDialogue(null));
		// The indexes used below depend on findAll returning the fields in the order given above.
		f = Dialogs.findAll(dialogue, JTextField.class);
	}

	void press(String button) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> Dialogs.find(dialogue, AbstractButton.class, button).doClick());
	}

	void set(int first, String... texts)
	{
		for (int i = 0; i < texts.length; i++)
			f.get(first + i).setText(texts[i]);
	}

	String text(int i)
	{
		return f.get(i).getText();
	}

	@Test
	void convertsBetweenHoursAndDegrees() throws Exception
	{
		open();
		set(1, "5", "35", "17.3", "", "-5", "23", "28", "");
		set(10, "0", "0");
		press("Convert to/from degrees");
		assertEquals("83.8221", text(4));
		assertEquals("-5.3911", text(8));

		set(1, "", "", "", "280.5", "", "", "", "-0.5");
		press("Convert to/from degrees");
		assertEquals("18 42 0.00", text(1) + " " + text(2) + " " + text(3));
		assertEquals("-0 30 0.0", text(5) + " " + text(6) + " " + text(7));
		assertTrue(Dialogs.seen().isEmpty(), Dialogs.seen().toString());
	}

	@Test
	void changesEpochToB1950AndBackWithProperMotion() throws Exception
	{
		open();
		// With empty fields there is no position to change: the new epoch is not asked for, and
		// the answer queued here is taken by the change below.
		Dialogs.queue("B1950");
		press("Change epoch");
		assertTrue(Dialogs.seen().toString().contains("Cannot convert"), Dialogs.seen().toString());
		// J2000 (0, 0) is 23h57m26s -0d16m42s at B1950.
		set(1, "0", "0", "0", "", "0", "0", "0", "");
		set(10, "0", "0");
		press("Change epoch");
		// Only the whole seconds are compared, since the decimals shown may vary.
		assertEquals("23 57 26", text(1) + " " + text(2) + " " + text(3).substring(0, 2));
		assertEquals("-0 16 42", text(5) + " " + text(6) + " " + text(7).substring(0, 2));
		assertEquals("1950.00", text(9));

		set(1, "10", "0", "0", "", "20", "0", "0", "");
		set(9, "2000", "0.5", "-0.3");
		// The epoch letter is accepted in lower case.
		Dialogs.queue("b1950");
		press("Change epoch");
		double ra = Double.parseDouble(text(4));
		assertNotEquals(150.0, ra, 0.5);
		Dialogs.queue("J2000");
		press("Change epoch");
		// Going back to J2000 must return the start within 0.0002 degrees, so the proper motion
		// applied on the way out is undone on the way back.
		assertEquals(150.0, Double.parseDouble(text(4)), 0.0002);
		assertEquals(20.0, Double.parseDouble(text(8)), 0.0002);
		assertEquals("2000.00", text(9));
	}

	@Test
	void closeButtonClosesTheDialogue() throws Exception
	{
		open();
		press("Close");
		assertFalse(dialogue.isDisplayable());
	}

	@Test
	void negativeSeparationTurnsTheVectorRound()
	{
		// Separation -2 becomes 2 and the position angle turns by 180 degrees: 350 - 180 = 170.
		SkyVector v = new SkyVector(-2.0, 350.0);
		assertEquals(2.0, v.getSeparation().getDegrees(), 1e-12);
		assertEquals(170.0, v.getPa().getDegrees(), 1e-12);
		SkyVector w = new SkyVector(new Angle(-2.0, Angle.Units.DEGREES), new Angle(350.0, Angle.Units.DEGREES));
		assertEquals(2.0, w.getSeparation().getDegrees(), 1e-12);
		assertEquals(170.0, w.getPa().getDegrees(), 1e-12);
	}
}
