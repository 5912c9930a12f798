/*
 * Turns an XML string into a light tree of nodes using the platform's pull parser. Elements
 * without a "value" attribute become nodes, while an element with one becomes a key/value entry on
 * the enclosing node; all other XML attributes are ignored. A synthetic root holds the top-level
 * elements, and getNode returns the first of them with a given name. Callers then walk the tree
 * with findChildNode and nextNode.
 */
package com.draberex.dsplayer.app.esplayer.data;

import android.util.Log;

import java.io.StringReader;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {

	private final String TAG = "esPlayer.XmlParser";

	private final node root;

	public XmlParser(String xml) throws Exception {

		this.root = new node("root");
		parse(xml);
	}

	/**
	 * Any parse failure, including malformed XML, comes back as null instead of an exception.
	 */
	public static node getNode(String xml, String name) {

		try {
			XmlParser parser = new XmlParser(xml);
			return parser.Node(name);
		}
		catch (Exception e) {
			return null;
		}
	}

	private void parse(String xml) throws Exception {

		if( this.root == null )
			return;

		try {
			// Line breaks become spaces before parsing, so text content never contains them and a
			// name stays parted from an attribute on the next line.
			String out = xml.replace("\r", "");
			out = out.replaceAll("\n", " ");

			// Input shorter than three bytes, such as an empty string, makes the BOM check throw;
			// the exception is logged and rethrown, so getNode returns null.
			byte[] data = out.getBytes();

			// skip UTF-8 BOM
			if( -17 == data[0] && -69 == data[1] && -65 == data[2] ) {
				out = new String(data, 3, data.length-3);
			}

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput( new StringReader(out) );

			int eventType = parser.getEventType();
			// Stack with one entry per open tag: the element name for a node, null for a value
			// element.
			LinkedList<String> keyList = new LinkedList<String>();
			node curNode = null;

			while( XmlPullParser.END_DOCUMENT != eventType ) {
				switch (eventType) {
					case XmlPullParser.START_TAG: {
						String key = parser.getName();
						String value = parser.getAttributeValue( null, "value" );
						if( value == null ) {
							keyList.add( key );
							// Top-level elements hang under root. After a top-level node closes,
							// curNode is root, so later top-level elements land there too.
							curNode = (curNode == null) ? this.root.addChild(key) : curNode.addChild(key);
						}
						else {
							// a value element opens no node; null marks its end tag
							keyList.add( null );
							// A value element outside every node has nowhere to go and is dropped.
							if( curNode != null )
								curNode.addAttr( key, value );
						}
					} break;
					case XmlPullParser.END_TAG: {
						// Every end tag pops the stack; only that of a node steps back to its
						// parent. End tags of value elements leave curNode unchanged.
						if( keyList.removeLast() != null ) {
							curNode = curNode.parent;
						}
					} break;
				}
				eventType = parser.next();
			}
		}
		catch( Exception ex ) {
			Log.e( TAG, ex.getLocalizedMessage() );
			throw ex;
		}
	}

	public node Node(String name) {
		return this.root.findChildNode( name );
	}

	public class node {
		private node parent = null;
		private String name = null;
		private Deque<node> nodeList = null;
		private HashMap<String, String> attrs = null;

		public node(node parent, String name) {
			this.parent = parent;
			this.name = name;
		}

		public node(String name) {
			this( null, name );
		}

		public node addChild(String name) {

			if( this.nodeList == null )
				this.nodeList = new LinkedList<node>();

			node child = new node(this, name);
			this.nodeList.addLast( child );

			return child;
		}

		/**
		 * A repeated key keeps the last value seen.
		 */
		public void addAttr(String key, String value) {

			if( this.attrs == null )
				this.attrs = new HashMap<String, String>();
			if( this.attrs.containsKey(key) )
				this.attrs.remove(key);

			this.attrs.put( key, value );
		}

		public String Name() {
			return this.name;
		}

		/**
		 * Keys and Nodes return null, not an empty iterator, when nothing was added.
		 */
		public Iterator<String> Keys() {
			return (attrs == null) ? null : attrs.keySet().iterator();
		}

		public Iterator<node> Nodes() {
			return (nodeList == null) ? null : nodeList.iterator();
		}

		public String getAttr(String key) {
			return getAttr( key, false );
		}

		/**
		 * A missing key gives "" rather than null. With _recursive, children are searched
		 * depth-first in document order and the first non-empty value wins, so an empty value
		 * counts as missing.
		 */
		public String getAttr(String key, boolean _recursive) {

			if( this.attrs != null && this.attrs.containsKey(key) )
				return this.attrs.get( key );
			else {
				if( _recursive && this.nodeList != null ) {
					for( node nd : this.nodeList ) {
						if( nd != null ) {
							String value = nd.getAttr( key, true );
							if( !value.isEmpty() )
								return value;
						}
					}
				}
				return "";
			}
		}

		/**
		 * Searches direct children only and returns the first one with that name.
		 */
		public node findChildNode(String name) {

			if( this.nodeList != null ) {
				for( node nd : this.nodeList ) {
					if( nd != null && nd.Name().equals(name) )
						return nd;
				}
			}

			return null;
		}

		/**
		 * Scans the parent's children for the first node after this one with the same name. node
		 * does not override equals, so the match is by identity. Each call rescans from the start,
		 * and the root, having no parent, returns null.
		 */
		public node nextNode() {

			if( this.parent != null ) {
				boolean onNode = false;
				Iterator<node> nodes = this.parent.Nodes();
				while( nodes.hasNext() ) {
					node item = nodes.next();
					if( onNode && item.Name().equals( this.name ) )
						return item;
					if( item.equals( this ) )
						onNode = true;
				}
			}

			return null;
		}

		/**
		 * Only nodes with attributes print a line, but every child is still visited.
		 */
		public void toLog() {
			if( attrs != null ) {
				Log.i(TAG, String.format("node: %s", this.name));

				Iterator<String> i = attrs.keySet().iterator();
				while( i.hasNext() ) {
					String key = i.next();
					Log.i(TAG, String.format("key: %s, value = %s", key, getAttr(key)));
				}
			}

			if( nodeList != null ) {
				for( node nd : nodeList ) {
					nd.toLog();
				}
			}
		}
	}
}
