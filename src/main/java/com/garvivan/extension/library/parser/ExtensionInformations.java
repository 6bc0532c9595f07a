package com.garvivan.extension.library.parser;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.garvivan.extension.library.utils.ExtensionEndorsement;
import com.garvivan.extension.library.utils.ExtensionEndorser;
import com.garvivan.extension.library.utils.HexUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Finds the installed extensions from their manifests and reads their descriptions.
 * <p>
 * An extension is a service that answers the {@link #ACTION_EXTENSION} intent and points, with the
 * {@link #META_DATA_EXTENSION} meta-data, at an XML resource describing one or more extensions:
 * <pre>
 * &lt;extensions&gt;
 *   &lt;extension mimetype="gsma-extension-v1/x" type="..." label="@string/..." description="..."
 *       disclaimer="..." endorsement="@raw/..."&gt;
 *     &lt;action type="CREATE_OBJECT" name=".Component" label="..." icon="@drawable/..."
 *         mimetypes="a/b,c/d" textRegexp="..."&gt;
 *       &lt;context name="chat" subContext="single,group"/&gt;
 *     &lt;/action&gt;
 *     &lt;event type="..." name="..."/&gt;
 *     &lt;provider authorities="..."/&gt;
 *     &lt;context name="..." subContext="..."/&gt;
 *     &lt;endorser name="..." hash="sha1" value="hex signature"/&gt;
 *   &lt;/extension&gt;
 * &lt;/extensions&gt;
 * </pre>
 * The endorsement raw resource is an XML document with one {@code endorsement} element whose
 * attributes fill {@link EndorsementDocument}. Extensions of this application are always trusted;
 * those of other packages are kept only when they pass the checks the consumer configured.
 */
public class ExtensionInformations {

    private static final String LOGTAG = ExtensionInformations.class.getName();

    /**
     * Intent action that an extension's provider service declares.
     */
    public static final String ACTION_EXTENSION = "com.garvivan.extensions.EXTENSION";

    /**
     * Meta-data of that service naming the XML description.
     */
    public static final String META_DATA_EXTENSION = "com.garvivan.extensions.extension";

    private final boolean mSignatureCheck;
    private final boolean mEndorsement;
    private final List<ExtensionEndorser> mExtensionEndorsers;
    private boolean mAlwaysAnonymize;

    public ExtensionInformations(boolean signatureCheck, boolean endorsement, List<ExtensionEndorser> extensionEndorsers) {
        mSignatureCheck = signatureCheck;
        mEndorsement = endorsement;
        mExtensionEndorsers = extensionEndorsers;
    }

    /**
     * When set, no extension gets clear user addresses.
     */
    public void setAlwaysAnonymize(boolean alwaysAnonymize) {
        mAlwaysAnonymize = alwaysAnonymize;
    }

    /**
     * @return the extensions declared by this application itself
     */
    public List<ExtensionInfo> getMyExtensionInfo(android.content.Context context) {
        return findExtensions(context, context.getPackageName());
    }

    /**
     * @return every installed extension that may be used, this application's included
     */
    public List<ExtensionInfo> getExtensionsInfo(android.content.Context context) {
        return findExtensions(context, null);
    }

    private List<ExtensionInfo> findExtensions(android.content.Context context, String onlyPackage) {
        List<ExtensionInfo> result = new LinkedList<>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(ACTION_EXTENSION);
        if (onlyPackage != null) {
            intent.setPackage(onlyPackage);
        }
        List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
        if (services == null) {
            return result;
        }
        for (ResolveInfo resolveInfo : services) {
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (serviceInfo == null || serviceInfo.metaData == null || !serviceInfo.enabled) {
                continue;
            }
            int descriptor = serviceInfo.metaData.getInt(META_DATA_EXTENSION, 0);
            if (descriptor == 0) {
                Log.w(LOGTAG, "Extension service " + serviceInfo.name + " has no " + META_DATA_EXTENSION + " meta-data");
                continue;
            }
            boolean internal = serviceInfo.packageName.equals(context.getPackageName());
            try {
                Resources res = internal ? context.getResources()
                        : pm.getResourcesForApplication(serviceInfo.applicationInfo);
                PackageInfo packageInfo = pm.getPackageInfo(serviceInfo.packageName, 0);
                XmlResourceParser parser = res.getXml(descriptor);
                try {
                    for (ExtensionInfo info : parse(parser, res, serviceInfo)) {
                        info.versionName = packageInfo.versionName;
                        info.versionCode = packageInfo.versionCode;
                        if (internal) {
                            info.setClearAddresses(!mAlwaysAnonymize);
                            result.add(info);
                        } else if (isTrusted(context, pm, res, info)) {
                            result.add(info);
                        } else {
                            Log.d(LOGTAG, "Extension " + info.mimetype + " of " + info.packageName + " is not trusted, skipped");
                        }
                    }
                } finally {
                    parser.close();
                }
            } catch (Throwable t) {
                Log.w(LOGTAG, "Cannot read extension description of " + serviceInfo.packageName, t);
            }
        }
        return result;
    }

    /**
     * An endorsed extension is trusted. Otherwise, with the signature check on, one signed like this
     * application is; with both checks off, any is.
     */
    private boolean isTrusted(android.content.Context context, PackageManager pm, Resources res, ExtensionInfo info) {
        boolean endorsed = false;
        if (mEndorsement && mExtensionEndorsers != null && info.endorsementResource != 0) {
            info.endorsementDocument = readEndorsementDocument(res, info.endorsementResource);
            endorsed = ExtensionEndorsement.checkExtensionEndorsement(pm, info.packageName, info, mExtensionEndorsers, false);
        }
        info.setClearAddresses(!mAlwaysAnonymize && endorsed && info.endorsementDocument != null
                && "clear".equalsIgnoreCase(info.endorsementDocument.privacyAddress));
        if (endorsed) {
            return true;
        }
        if (mSignatureCheck) {
            return pm.checkSignatures(context.getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH;
        }
        return !mEndorsement;
    }

    private static List<ExtensionInfo> parse(XmlResourceParser parser, Resources res, ServiceInfo serviceInfo)
            throws XmlPullParserException, IOException {
        List<ExtensionInfo> infos = new ArrayList<>();
        ExtensionInfo info = null;
        Action action = null;
        List<Context> actionContexts = null;
        List<Context> extensionContexts = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("extension".equals(tag)) {
                    info = new ExtensionInfo(serviceInfo.packageName);
                    info.name = serviceInfo.name;
                    info.mimetype = attr(parser, res, "mimetype");
                    info.type = attr(parser, res, "type");
                    info.label = attr(parser, res, "label");
                    info.description = attr(parser, res, "description");
                    info.disclaimer = attr(parser, res, "disclaimer");
                    info.endorsementResource = parser.getAttributeResourceValue(null, "endorsement", 0);
                    extensionContexts = new ArrayList<>();
                } else if (info == null) {
                    continue;
                } else if ("action".equals(tag)) {
                    action = new Action(component(attr(parser, res, "name"), serviceInfo.packageName),
                            attr(parser, res, "type"), attr(parser, res, "label"),
                            parser.getAttributeResourceValue(null, "icon", 0),
                            split(attr(parser, res, "mimetypes")), attr(parser, res, "textRegexp"));
                    actionContexts = new ArrayList<>();
                } else if ("event".equals(tag)) {
                    info.events.add(new Event(component(attr(parser, res, "name"), serviceInfo.packageName), attr(parser, res, "type")));
                } else if ("provider".equals(tag)) {
                    info.providers.add(new Provider(attr(parser, res, "authorities")));
                } else if ("context".equals(tag)) {
                    Context context = new Context(attr(parser, res, "name"), split(attr(parser, res, "subContext")));
                    (action != null ? actionContexts : extensionContexts).add(context);
                } else if ("endorser".equals(tag)) {
                    String value = attr(parser, res, "value");
                    info.endorsement.add(new Endorser(attr(parser, res, "name"), attr(parser, res, "hash"),
                            value == null ? null : HexUtils.hexStringToByteArray(value)));
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("action".equals(tag) && info != null && action != null) {
                    if (!actionContexts.isEmpty()) {
                        action.contexts = actionContexts.toArray(new Context[0]);
                    }
                    info.actions.add(action);
                    action = null;
                } else if ("extension".equals(tag) && info != null) {
                    if (!extensionContexts.isEmpty()) {
                        info.contexts = extensionContexts.toArray(new Context[0]);
                    }
                    if (!TextUtils.isEmpty(info.mimetype)) {
                        infos.add(info);
                    }
                    info = null;
                }
            }
        }
        return infos;
    }

    private static EndorsementDocument readEndorsementDocument(Resources res, int rawResource) {
        InputStream in = null;
        try {
            in = res.openRawResource(rawResource);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new InputStreamReader(in, "UTF-8"));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "endorsement".equals(parser.getName())) {
                    EndorsementDocument document = new EndorsementDocument();
                    document.application = parser.getAttributeValue(null, "application");
                    document.entity = parser.getAttributeValue(null, "entity");
                    document.privacyAddress = parser.getAttributeValue(null, "privacyAddress");
                    document.hash = parser.getAttributeValue(null, "hash");
                    String fingerprint = parser.getAttributeValue(null, "publisherFingerprint");
                    document.publisherFingerprint = fingerprint == null ? null : HexUtils.hexStringToByteArray(fingerprint);
                    document.packageName = parser.getAttributeValue(null, "packageName");
                    document.versionCode = toInt(parser.getAttributeValue(null, "versionCode"));
                    document.maxVersionCode = toInt(parser.getAttributeValue(null, "maxVersionCode"));
                    return document;
                }
            }
        } catch (Throwable t) {
            Log.w(LOGTAG, "Cannot read endorsement document", t);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
                // nothing to do
            }
        }
        return null;
    }

    /**
     * Reads the text of the element the parser stands on, nested elements' text included, and
     * leaves the parser on that element's end tag.
     *
     * @return the trimmed text, or defaultValue when there is none
     */
    public static String getText(XmlPullParser parser, String defaultValue) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        String value = text.toString().trim();
        return value.isEmpty() ? defaultValue : value;
    }

    /**
     * A reference (such as @string/x) is resolved in the extension's resources.
     */
    private static String attr(XmlResourceParser parser, Resources res, String name) {
        int resId = parser.getAttributeResourceValue(null, name, 0);
        if (resId != 0) {
            try {
                return res.getString(resId);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        return parser.getAttributeValue(null, name);
    }

    private static String component(String name, String packageName) {
        return name != null && name.startsWith(".") ? packageName + name : name;
    }

    private static String[] split(String list) {
        if (TextUtils.isEmpty(list)) {
            return null;
        }
        String[] parts = list.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
