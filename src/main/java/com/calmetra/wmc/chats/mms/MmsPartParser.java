/*
 * Splits a multimedia message PDU into an ordered list of display parts during construction: text,
 * image or video, vCards, other files and slide separators. parse follows the SMIL layout when it
 * is usable, resolving each reference with findPart and converting it through addPartOrSkip, which
 * writes file-backed parts into the storage folders. Otherwise parts follow body order. The
 * getters and preview helpers only read the list built during construction.
 */
package com.calmetra.wmc.chats.mms;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wit.com.google.android.mms.ContentType;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduPart;

public class MmsPartParser {

	private MultimediaMessagePdu pdu;
	private int messageId;
	private boolean received;
	private List<Object> parts;
	private String subject;
	/**
	 * 0 before parsing, 1 when storage was unavailable and nothing was parsed, and 2 once parsing
	 * ran, even if SMIL parsing failed.
	 */
	private int status;
	/**
	 * Counts content parts added by addPartOrSkip; slide separators are not counted.
	 */
	private int partCount;

	public MmsPartParser(MultimediaMessagePdu pdu, int messageId, boolean received) {
		this.pdu = pdu;
		this.messageId = messageId;
		this.received = received;
		this.partCount = 0;
		this.status = 0;
		parts = new ArrayList<Object>();
		// Parsing runs inside the constructor, so every getter sees the finished result.
		parse();
	}

	private void parse() {
		EncodedStringValue eSubject = pdu.getSubject();
		if (eSubject != null) {
			subject = eSubject.getString();
		}
		if (StorageManager.getInstance().isAvailable()) {
			PduBody body = pdu.getBody();
			// Content id of the first part typed application/smil; it stays empty when there is
			// none, which skips SMIL ordering entirely.
			String smilId = "";
			for (int i = 0; i < body.getPartsNum(); i++) {
				PduPart part = body.getPart(i);
				if ("application/smil".equals(bytesToString(part.getContentType()))) {
					smilId = bytesToString(part.getContentId());
					break;
				}
			}

			boolean hasSmil = false;
			List<String> sorted = new ArrayList<String>();
			if (smilId != null && smilId.length() > 0) {
				PduPart smilPart = body.getPartByContentId(smilId);
				String smilRepresetation = bytesToString(smilPart.getData());
				Logger.debug("MmsPartParser", smilRepresetation);

				try {
					Document doc = parseSmil(smilRepresetation);
					doc.getDocumentElement().normalize();

					// Parse regions
					Map<String, SmilRegion> regions = new HashMap<String, SmilRegion>();
					NodeList regionList = doc.getElementsByTagName("region");
					for (int s = 0; s < regionList.getLength(); s++) {
						Node regionNode = regionList.item(s);

						if (regionNode != null && regionNode.getNodeType() == Node.ELEMENT_NODE
								&& regionNode.getNodeName().equals("region")) {

							Element regionElement = (Element) regionNode;
							String regionId = regionElement.getAttribute("id");
							// Only the digits are kept, so "10%" and "120px" become 10 and 120. An
							// attribute with no digits leaves an empty string, Integer.parseInt
							// throws, and the catch below abandons SMIL ordering.
							String tempValue = replaceNonNumbers(regionElement.getAttribute("top"));
							int top = Integer.parseInt(tempValue);
							tempValue = replaceNonNumbers(regionElement.getAttribute("left"));
							int left = Integer.parseInt(tempValue);
							tempValue = replaceNonNumbers(regionElement.getAttribute("height"));
							int height = Integer.parseInt(tempValue);
							tempValue = replaceNonNumbers(regionElement.getAttribute("width"));
							int width = Integer.parseInt(tempValue);
							String fit = regionElement.getAttribute("fit");

							SmilRegion region = new SmilRegion(regionId, top, left, height, width, fit);
							regions.put(regionId, region);
						}
					}

					// Parse parts
					NodeList smilNodes = doc.getElementsByTagName("par");
					// Each par element is one slide. Its child elements are collected with their
					// region's top as priority, sorted by SmilMediaRef's own ordering, and their
					// src values are appended to sorted.
					for (int i = 0; i < smilNodes.getLength(); i++) {
						List<SmilMediaRef> files = new ArrayList<SmilMediaRef>();

						Node node = smilNodes.item(i);
						node.getNodeName();
						if (node.getNodeType() == Node.ELEMENT_NODE) {

							NodeList childNodes = node.getChildNodes();
							for (int k = 0; k < childNodes.getLength(); k++) {
								Node childNode = childNodes.item(k);
								if (childNode.getNodeType() == Node.ELEMENT_NODE) {

									Element element = (Element) childNode;

									String filename = element.getAttribute("src");
									String regionId = element.getAttribute("region");

									if (regionId == null || regionId.trim().equals("")) {
										// We insert this part with an order
										// greater than any other so it goes on
										// to the end
										regionId = "UNKNOWN_REGION";
									}
									if (filename != null) {
										int priority = Integer.MAX_VALUE;
										if (!regionId.equals("UNKNOWN_REGION")) {
											// A region id missing from the layout makes this
											// lookup return null and throw, which the catch below
											// turns into body-order parsing.
											priority = regions.get(regionId).getTop();
										}
										files.add(new SmilMediaRef(regionId, filename, priority));
									}
								}
							}

							Collections.sort(files);

							for (SmilMediaRef obj : files) {
								sorted.add(obj.getSrc());
							}
							// If this is not the last slide and there are nodes in
							// the next slide, then add the separator part.
							if (i < smilNodes.getLength() - 1 && smilNodes.item(i + 1).getChildNodes().getLength() > 0) {
								sorted.add("SlideSeparator");
							}
						}

					}
					hasSmil = true;
				} catch (Exception e) {
					Logger.error("MmsPartParser", "Error parsing MMS file", e);
				}
			}

			// With no references collected there is nothing to order by, so body order is used.
			if (sorted.size() == 0) {
				hasSmil = false;
			}

			if (hasSmil && body.getPartsNum() <= 2) {
			    // If body has at most two parts, one being the SMIL, then ignore SMIL
				hasSmil = false;
			}


			// SMIL order comes first. A sweep over all non-SMIL parts with duplicate checks then
			// appends any part the SMIL never referenced.
			if (hasSmil) {
				for (String string : sorted) {
					if (string.equals("SlideSeparator")) {
						parts.add(new SlideSeparatorPart());
					} else {
						PduPart part = findPart(string, body);
						if (part != null) {
							addPart(part);
						}
					}
				}
				for (int i = 0; i < body.getPartsNum(); i++) {
					PduPart part = body.getPart(i);
					if (!"application/smil".equals(bytesToString(part.getContentType()))) {
						addPartOrSkip(part, true);
					}
				}
			} else {
				for (int i = 0; i < body.getPartsNum(); i++) {
					PduPart part = body.getPart(i);
					if (!"application/smil".equals(bytesToString(part.getContentType()))) {
						addPart(part);
					}
				}
			}
			status = 2;
		} else {
			status = 1;
		}
	}

	/**
	 * Resolves a SMIL src in a fixed order. A cid: reference is tried first as a bracketed content
	 * id, so "cid:img1" becomes "<img1>". Content location, name and the raw string as content id
	 * follow. If all fail, it logs every part's identifiers and returns null, which the callers
	 * skip.
	 */
	private PduPart findPart(String string, PduBody body) {
		PduPart part = null;
		if (string.startsWith("cid:")) {
			part = body.getPartByContentId("<" + string.substring("cid:".length()) + ">");
		}
		if (part == null) {
			part = body.getPartByContentLocation(string);
		}
		if (part == null) {
			part = body.getPartByName(string);
		}
		if (part == null) {
			part = body.getPartByContentId(string);
		}
		if (part == null) {
			Logger.warn("MmsPartParser", "Could not obtain MMS part with src:" + string);
			for (int i = 0; i < body.getPartsNum(); i++) {
				PduPart p = body.getPart(i);
				Logger.debug("MmsPartParser",
						"MMS part[" + i + "] disposition:" + bytesToString(p.getContentDisposition()) + " cId:"
								+ bytesToString(p.getContentId()) + " cl:" + bytesToString(p.getContentLocation()) + " fn:"
								+ bytesToString(p.getFilename()) + " name:" + bytesToString(p.getName()));
			}
		}
		return part;
	}

	private String bytesToString(byte[] bytes) {
		return bytes != null ? new String(bytes) : null;
	}

	/**
	 * Keeps only the last path segment, so "dir/photo.jpg" becomes "photo.jpg".
	 */
	private String partFileName(byte[] name) {
		String value = bytesToString(name);
		if (value == null) {
			return null;
		}
		return new File(value).getName();
	}

	/**
	 * Matches by identity, not equality; returns -1 when the part is absent, which yields a name
	 * such as "part-1".
	 */
	private int partIndex(PduPart part) {
		PduBody body = pdu.getBody();
		for (int i = 0; i < body.getPartsNum(); i++) {
			if (body.getPart(i) == part) {
				return i;
			}
		}
		return -1;
	}

	private String replaceNonNumbers(String value) {
		String result = "";
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) >= '0' && value.charAt(i) <= '9') {
				result += value.charAt(i);
			}
		}
		return result;
	}

	/**
	 * All three features are set in one try block, so once one is rejected the later ones are not
	 * applied. The rejection is only logged and parsing goes ahead.
	 */
	private Document parseSmil(String representation) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Received SMIL content must not pull in external entities or DTDs
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			Logger.debug("MmsPartParser", "XML parser feature not supported");
		}
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		return dBuilder.parse(new InputSource(new StringReader(representation)));
	}

	private void addPart(PduPart part) {
		addPartOrSkip(part, false);
	}

	/**
	 * The file path is the base folder plus messageId, an underscore and the part name: folder
	 * "recv", id 42 and name "photo.jpg" give "recv/42_photo.jpg". Received messages use the
	 * received-files folder and sent ones the temporary MMS folder. With skipCheck, a part already
	 * listed with the same path, or for text the same text, is skipped. Parts with no data are
	 * only logged.
	 */
	private void addPartOrSkip(PduPart part, boolean skipCheck) {
		if (part != null && part.getData() != null) {
			String contentType = bytesToString(part.getContentType());

			String temp;
			if (received) {
				temp = StorageManager.getInstance().getReceivedFilesPath().trim();
			} else {
				temp = StorageManager.getInstance().getTemporaryMmsFilesPath().trim();
			}
			if (!temp.endsWith("/")) {
				temp = temp + "/";
			}
			String name = partFileName(part.getName());
			if (name == null) {
				name = "part" + partIndex(part);
			}
			temp = temp + messageId + "_" + name;
			String filePath = temp;

			// Type checks run in this order: vCard by case-insensitive suffix, short text, image,
			// video, and everything else as an AudioPart.
			if (contentType.toLowerCase().endsWith("vcard") || contentType.toLowerCase().endsWith("vcf")) {
				if (skipCheck) {
					for (Object object : parts) {
						if (object instanceof VCardPart) {
							if (((VCardPart) object).getFilePath().equals(filePath)) {
								return;
							}
						}
					}
				}

				AppUtils.storeFile(filePath, new ByteArrayInputStream(part.getData()), true);
				parts.add(new VCardPart(filePath));
			} else if (ContentType.isTextType(contentType) && bytesToString(part.getData()).length() <= 2000) {
				if (skipCheck) {
					for (Object object : parts) {
						if (object instanceof TextPart) {
							if (((TextPart) object).getText().equals(bytesToString(part.getData()))) {
								return;
							}
						}
					}
				}

				parts.add(new TextPart(bytesToString(part.getData())));
			} else if (ContentType.isImageType(contentType)) {
				if (skipCheck) {
					for (Object object : parts) {
						if (object instanceof MediaPart) {
							if (((MediaPart) object).getFilePath().equals(filePath)) {
								return;
							}
						}
					}
				}

				// Images keep their bytes in memory and are not written to disk here, unlike
				// videos.
				parts.add(new MediaPart(filePath, part.getData(), contentType));
			} else if (ContentType.isVideoType(contentType)) {
				if (skipCheck) {
					for (Object object : parts) {
						if (object instanceof MediaPart) {
							if (((MediaPart) object).getFilePath().equals(filePath)) {
								return;
							}
						}
					}
				}

				AppUtils.storeFile(filePath, new ByteArrayInputStream(part.getData()), true);
				parts.add(new MediaPart(filePath, part.getData(), contentType));
			} else {
				if (skipCheck) {
					for (Object object : parts) {
						if (object instanceof AudioPart) {
							if (((AudioPart) object).getFilePath().equals(filePath)) {
								return;
							}
						}
					}
				}

				AppUtils.storeFile(filePath, new ByteArrayInputStream(part.getData()), true);
				parts.add(new AudioPart(filePath, part.getData(), contentType));
			}
			partCount++;
		} else {
			Logger.warn("MmsPartParser", "Ignoring null MMS part");
		}
	}

	public int getStatus() {
		return status;
	}

	public String getSubject() {
		return subject;
	}

	public List<Object> getParts() {
		return parts;
	}

	/**
	 * True when more than one content part was added, whatever the number of slides.
	 */
	public boolean isMultiSlide() {
		return partCount > 1;
	}

	/**
	 * Returns the first media, vCard or audio part in list order, or null.
	 */
	public Object getMmsPreviewPart() {
		if (parts == null || parts.size() == 0)
			return null;
		for (Object object : parts) {
			if (object instanceof MediaPart || object instanceof VCardPart || object instanceof AudioPart) {
				return object;
			}
		}
		return null;
	}

	public TextPart getMmsPreviewText() {
		if (parts == null || parts.size() == 0)
			return null;
		for (Object object : parts) {
			if (object instanceof TextPart) {
				return (TextPart) object;
			}
		}
		return null;
	}

	/**
	 * True only when exactly one media, vCard or audio part exists, whatever the number of text
	 * parts.
	 */
	public boolean shouldShowMediaPart() {
		boolean shouldShow = false;
		if (parts != null && parts.size() != 0) {
			int count = 0;
			for (Object object : parts) {
				if (object instanceof MediaPart || object instanceof VCardPart || object instanceof AudioPart) {
					count++;
				}
			}
			if (count == 1) {
				shouldShow = true;
			}
		}
		return shouldShow;
	}
}
