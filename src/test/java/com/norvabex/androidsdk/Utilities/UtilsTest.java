/*
 * Checks two helpers of Utils. renderSectionType turns a section's type and subtype letters into
 * an int code, and getResourseIdByName finds a resource id from its package, type and name and
 * must agree with the generated R constants.
 */
package com.norvabex.androidsdk.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.norvabex.androidsdk.R;
import com.norvabex.androidsdk.model.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * Builds a Section with nothing set but type and subtype, so each code depends on those two
	 * strings alone.
	 */
	private static int type(String type, String subtype) {
		Section section = new Section();
		section.setType(type);
		section.setSubtype(subtype);
		return Utils.renderSectionType(section);
	}

	@Test
	public void renderSectionTypeMapsTypesAndSubtypes() {
		// Letter case matters unevenly here. Lowercase u with c is mapped, lowercase k falls to
		// 500, and T gives 42 with F but 43 with f. Unmatched pairs give 500, except 4 with B,
		// which gives 0.
		assertEquals(11, type("Q", ""));
		assertEquals(21, type("U", "G"));
		assertEquals(23, type("u", "c"));
		assertEquals(25, type("U", "B"));
		assertEquals(500, type("U", "D"));
		assertEquals(31, type("M", "C"));
		assertEquals(32, type("M", "A"));
		assertEquals(41, type("T", "S"));
		assertEquals(42, type("T", "F"));
		assertEquals(43, type("T", "f"));
		assertEquals(51, type("B", "D"));
		assertEquals(52, type("B", "E"));
		assertEquals(61, type("R", "C"));
		assertEquals(62, type("R", "A"));
		assertEquals(81, type("L", "D"));
		assertEquals(83, type("L", "E"));
		assertEquals(85, type("L", "X"));
		assertEquals(151, type("4", "A"));
		assertEquals(0, type("4", "B"));
		assertEquals(161, type("K", ""));
		assertEquals(500, type("k", ""));
		assertEquals(200, type("D", "A"));
		assertEquals(500, type("Z", "A"));
	}

	@Test
	public void getResourseIdByNameReadsTheGeneratedR() {
		String pkg = "com.norvabex.androidsdk";
		assertEquals(R.layout.survey_ethno, Utils.getResourseIdByName(pkg, "layout", "survey_ethno"));
		assertEquals(R.id.ethnoPreview, Utils.getResourseIdByName(pkg, "id", "ethnoPreview"));
		assertEquals(R.string.error_section_not_answered,
				Utils.getResourseIdByName(pkg, "string", "error_section_not_answered"));
		// If this constant were 0, a failed lookup returning 0 would still pass the assertion
		// above, so this line rules that out.
		assertNotEquals(0, R.string.error_section_not_answered);
		// An unknown name and an unknown resource type both give 0 rather than an exception.
		assertEquals(0, Utils.getResourseIdByName(pkg, "string", "no_such_string"));
		assertEquals(0, Utils.getResourseIdByName(pkg, "nosuchtype", "survey_ethno"));
	}
}
