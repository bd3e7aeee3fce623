/*
 * Reads an RSS stream with an XmlPullParser into a list of FeedItem objects: parse steps into the
 * channel, readChannel gathers item elements, and readItem fills fields from known children.
 * readChannel, readItem, readTextElement and skip each start on a START_TAG and finish on its
 * matching END_TAG, which keeps the surrounding loops in step. From item HTML content it takes the
 * first img src as a fallback image and rewrites link tags into anchors.
 */
package de.teldatix.android.eyeguidecf.util;

import android.os.Build;
import android.text.Html;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeedParser
{
	// We don't use namespaces
	private static final String namespace = null;

	/**
	 * Closes the stream on every path, including when parsing throws. The root must hold channel
	 * as its first child element, or the require in readChannel throws.
	 */
	public List<FeedItem> parse(InputStream in) throws IOException, XmlPullParserException
	{
		try
		{
			final XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, getName returns prefixed names such as content:encoded exactly
			// as written, which readItem compares against.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();

			// go down two tags (rss and then channel)
			parser.nextTag();

			return readChannel(parser);
		}
		finally
		{
			in.close();
		}
	}

	private List<FeedItem> readChannel(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		final List<FeedItem> entries = new ArrayList<FeedItem>();

		// The loop ends at the channel's own END_TAG because every child is consumed up to its
		// end; a channel without items gives an empty list.
		parser.require(XmlPullParser.START_TAG, namespace, "channel");

		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}

			final String name = parser.getName();

			if (name.equals("item"))
			{
				entries.add(readItem(parser));
			}
			else
			{
				skip(parser);
			}
		}

		return entries;
	}

	private FeedItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// A repeated child overwrites the earlier value; a missing one stays null, which the text
		// getters of FeedItem turn into empty strings.
		parser.require(XmlPullParser.START_TAG, namespace, "item");

		String title = null;
		String description = null;
		String link = null;
		String content = null;
		String pubDate = null;
		String guid = null;
		String imageUrl = null;

		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}

			final String name = parser.getName();

			if (name.equals("title"))
			{
				title = readTextElement(parser, name);
			}
			else if (name.equals("description"))
			{
				description = readTextElement(parser, name);
			}
			else if (name.equals("link"))
			{
				link = readTextElement(parser, name);
			}
			else if (name.equals("content:encoded"))
			{
				final String contentString = readTextElement(parser, name);
				// The content image is only a fallback: it is taken only while no image URL is set
				// yet, and a later enclosure with a url replaces it.
				if (imageUrl == null)
				{
					imageUrl = extractImageSrc(contentString.trim());
				}
				content = fixLinkTags(contentString);
			}
			else if (name.equals("pubDate"))
			{
				pubDate = readTextElement(parser, name);
			}
			else if (name.equals("guid"))
			{
				guid = readTextElement(parser, name);
			}
			else if (name.equals("enclosure"))
			{
				// The attribute must be read before skip moves the parser off this start tag; an
				// enclosure without url keeps the image URL found so far.
				String imageUrlInElement = parser.getAttributeValue(null, "url");
				if (imageUrlInElement == null)
				{
					imageUrlInElement = imageUrl;
				}
				skip(parser);
				imageUrl = imageUrlInElement;
			}
			else
			{
				skip(parser);
			}
		}

		return new FeedItem(title, description, link, content, pubDate, guid, imageUrl);
	}

	/**
	 * Treats the HTML as XML and returns the src of the first img start tag; null if there is
	 * none, if it lacks src, or if parsing fails before one is reached, since errors are
	 * swallowed.
	 */
	private String extractImageSrc(String htmlString)
	{
		final XmlPullParser parser = Xml.newPullParser();

		try
		{
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(htmlString));

			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				final String name = parser.getName();

				if (parser.getEventType() == XmlPullParser.START_TAG && "img".equals(name))
				{
					return parser.getAttributeValue(null, "src");
				}
			}
		}
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}

		return null;
	}

	// extract value of a single element (e.g. <title>Channel Title</title>)
	private String readTextElement(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, namespace, elementName);
		// For <title>Hi</title>, readText returns Hi and leaves the parser on the closing title
		// tag that the next require checks.
		final String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, elementName);
		return text;
	}

	// extract text values
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String result = "";
		// An empty element yields an empty string, never null, so callers such as the trim in
		// readItem always get a string.
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	// fix feeds with links in invalid format
	private String fixLinkTags(String input)
	{
		String output = input.replaceAll(" - external-link-new-window \"Opens external link in new window\"", "");
		// Puts a quote before the > ending each opening link tag, then renames the tag: <link
		// page.html>Text</link> becomes <a href="page.html">Text</a>. Closing tags don't match the
		// <link search, and a <link with no later > stays unquoted.
		int idxLinkBegin = output.indexOf("<link");
		while (idxLinkBegin > -1)
		{
			final int idxLinkUrlBegin = idxLinkBegin + 3;
			final int idxLinkUrlEnd = output.indexOf(">", idxLinkUrlBegin);
			if (idxLinkUrlEnd > -1)
			{
				output = output.substring(0, idxLinkUrlEnd) + "\"" + output.substring(idxLinkUrlEnd, output.length());
			}
			idxLinkBegin = output.indexOf("<link", idxLinkBegin + 1);
		}

		output = output.replaceAll("<link ", "<a href=\"");
		output = output.replaceAll("</link>", "</a>");
		return output;
	}

	// skip current element (and its children)
	private void skip(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// Depth counts open elements from 1 and reaches 0 at the matching END_TAG, where the
		// parser is left for the caller's next().
		if (parser.getEventType() != XmlPullParser.START_TAG)
		{
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0)
		{
			switch (parser.next())
			{
			case XmlPullParser.END_TAG:
				depth--;
				break;

			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	// a single item in a feed
	public static class FeedItem
	{
		private final String title;
		private final String description;
		private final String link;
		private final String content;
		private final String pubDate;
		private final String guid;
		private boolean read;
		private final Date fetchedDate;
		private final String imageUrl;

		public FeedItem(String title, String description, String link, String content, String pubDate, String guid, String imageUrl)
		{
			this.title = title;
			this.description = description;
			this.link = link;
			this.content = content;
			this.pubDate = pubDate;
			this.guid = guid;
			this.read = false;
			this.fetchedDate = new Date();
			this.imageUrl = imageUrl;
		}

		public Date getPubDate()
		{
			// Null or empty pubDate gives null without calling AppUtils.parseDate.
			if (pubDate != null && !pubDate.isEmpty())
			{
				return AppUtils.parseDate(pubDate);
			}
			return null;
		}

		public Date getFetchedDate()
		{
			return this.fetchedDate;
		}

		public String getTitle()
		{
			return (title != null) ? title : "";
		}

		@SuppressWarnings("deprecation")
		public String getPlainTitle()
		{
			final String title = getTitle().trim();
			String result;

			// Flags 0 on API 24 and up is legacy mode, matching the deprecated one-argument form
			// below.
			if (Build.VERSION.SDK_INT >= 24)
			{
				result  = Html.fromHtml(title, 0).toString();
			}
			else
			{
				result  = Html.fromHtml(title).toString();
			}

			// Strips leftover "&shy" text that the HTML conversion did not turn into a character.
			return result.replace("&shy", "");
		}

		public String getLink()
		{
			return (link != null) ? link : "";
		}

		public String getDescription()
		{
			return (description != null) ? description : "";
		}

		public String getContent()
		{
			return (content != null) ? content : "";
		}

		public String getUniqueId()
		{
			// Falls back to the link only when guid is null; both null gives null.
			return (guid == null && link != null) ? link : guid;
		}

		public String getImageUrl()
		{
			return this.imageUrl;
		}
	}
}
