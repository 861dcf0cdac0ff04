/*
 * Reads an update description XML into a map from each direct child of the root element to its
 * trimmed text.
 */
package com.zenlavex.smartpoint.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 解析升级文件：根元素下每个子元素（version、name、url、message、message_en）的名字→文本
 */
public class ParseXmlService {
	public HashMap<String, String> parseXml(InputStream in) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null); // 编码取自XML声明
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			// Depth 2 marks a direct child of the root. nextText throws if that element holds
			// nested tags, and a repeated name keeps its last value.
			if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
				map.put(parser.getName(), parser.nextText().trim());
			}
		}
		return map;
	}
}
