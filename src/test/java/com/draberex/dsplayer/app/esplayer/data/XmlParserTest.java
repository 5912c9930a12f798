/*
 * Tests XmlParser and CircularList. An element with only a value becomes an attribute of its
 * parent; same-named siblings are walked with nextNode, and bad XML gives null. CircularList wraps
 * and empties on reset.
 */
package com.draberex.dsplayer.app.esplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
	@Test
	public void valueElementsBecomeAttributesOfTheirNode() {
		XmlParser.node list = XmlParser.getNode("<?xml version=\"1.0\"?>\n<playlist><update_date value=\"7\"/>"
				+ "<schedule><uid value=\"a\"/></schedule><other/><schedule><uid value=\"b\"/></schedule></playlist>", "playlist");
		assertEquals("7", list.getAttr("update_date"));
		// Not found on the node itself gives ""; true also searches its children.
		assertEquals("", list.getAttr("uid"));
		assertEquals("a", list.getAttr("uid", true));
		XmlParser.node first = list.findChildNode("schedule");
		// nextNode skips other and goes to the next schedule.
		assertEquals("b", first.nextNode().getAttr("uid"));
		assertNull(first.nextNode().nextNode());
		// The unclosed schedule makes getNode return null.
		assertNull(XmlParser.getNode("<playlist><schedule></playlist>", "playlist"));
	}

	@Test
	public void circularListWrapsAndResets() {
		CircularList<String> list = new CircularList<String>();
		// Empty gives null; the list then wraps from b back to a, and reset empties it.
		assertNull(list.next());
		list.add("a");
		list.add("b");
		assertEquals("a", list.next());
		assertEquals("b", list.next());
		assertEquals("a", list.next());
		list.reset();
		assertNull(list.next());
		list.add("c");
		assertEquals("c", list.next());
	}
}
