package com.calmetra.wmc.modules;

import android.content.Context;
import android.content.res.AssetManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Reads the App Features XML configuration to check which features in the app
 * will be enabled or disabled.
 *
 */
public class ModuleManager {

    /**************************************************************************/
    /************************** Private Members *******************************/
    /**************************************************************************/
    private static ModuleManager sInstance;

    /**
     * Stays null until the first getApplicationModules() call, and stays null if opening or
     * parsing the asset throws IOException. In that case getApplicationModules() returns null.
     */
    private Modules applicationModules;
    private final static String TAG = "ModuleManager";

    /**
     * Only gates the detailed configuration dump in readXmlConfig. It is separate from the debug
     * flag parsed into Modules.
     */
    private boolean DEBUG_MODE = false;

    public final static String SHARE_NONE = "NONE";
    public final static String SHARE_SINGLE = "SINGLE";
    public final static String SHARE_GROUP = "GROUP";
    public final static String SHARE_IMAGE = "IMAGE";
    public final static String SHARE_BROADCAST = "BROADCAST";

    /**************************************************************************/
    /************************** Class Constructors ****************************/
    /**************************************************************************/
    private ModuleManager() {
        // Always reads from the application-wide context, so the configuration does not depend on
        // which caller triggered the first access.
        readXmlConfig(WmcApplication.getContext());
    }

    /**************************************************************************/
    /************************* Public Methods *********************************/
    /**************************************************************************/
    /**
     * Returns the instance of the main object that represents all modules on
     * the application descriptor file.
     *
     * @return The application's modules
     */
    public static Modules getApplicationModules() {
        // The XML asset is parsed once, on first access. Later calls reuse that result for the
        // rest of the process.
        if (sInstance == null) {
            sInstance = new ModuleManager();
        }

        return sInstance.applicationModules;
    }

    /**
     * Returns all the active modules of the application.
     *
     * @param context Application context
     *
     * @return The the application's active modules
     */
    public static Map<Module, List<Module>> getActiveModules(Context context) {
        // LinkedHashMap keeps the entries in the order the application modules map iterates in.
        Map<Module, List<Module>> activeModules = new LinkedHashMap<Module, List<Module>>();

        Iterator<Entry<Module, List<Module>>> it = getApplicationModules()
                .getModules().entrySet().iterator();

        while (it.hasNext()) {
            Entry<Module, List<Module>> pairs = it
                    .next();

            // A module is active only when both its default state and its availability are true.
            // Its dependency list is copied as-is, without checking the dependencies' own state.
            if ((pairs.getKey().getModuleDefaultState() == true)
                    && (pairs.getKey().isModuleAvailable() == true)) {
                activeModules.put(pairs.getKey(), pairs.getValue());
            }
        }

        return activeModules;
    }

    /**
     * Gets the default state of settings.
     *
     * @param modulename    Name of the module
     * @param keyname       Name of the key whose state we want to get
     * @param context       Application context
     * @return The default state of the settings
     */
    public static int getSettingDefaultState(String modulename, String keyname,
            Context context) {
        // The module name must match an existing module exactly, case-sensitively. Otherwise
        // settings is null.
        Map<String, String> settings = getSettingsByName(modulename);
        if (settings == null) {
            return -1;
        }

        Iterator<Entry<String, String>> itSettings = settings.entrySet()
                .iterator();

        // Returned when no setting key matches. Keys are compared ignoring case and the first
        // match wins. A stored "2" gives 2. A non-numeric value throws NumberFormatException out
        // of this method.
        int state = -1;

        while (itSettings.hasNext()) {
            Entry<String, String> pairs = itSettings.next();

            if (pairs.getKey().equalsIgnoreCase(keyname)) {
                state = Integer.parseInt(pairs.getValue());
                break;
            }
        }

        return state;
    }

    /**
     * Gets the settings of the module with the given name, looking at all
     * the application's modules.
     *
     * @param modulename Name of the module
     * @param context Application context
     *
     * @return The module's settings
     */
    public static Map<String, String> getActiveSettings(String modulename,
            Context context) {
        // Returned empty when no module name matches. Names are compared ignoring case, and with
        // no break the last matching module in iteration order wins.
        Map<String, String> activeSettings = new HashMap<String, String>();

        Iterator<Entry<Module, List<Module>>> it1 = getApplicationModules()
                .getModules().entrySet().iterator();

        while (it1.hasNext()) {
            Entry<Module, List<Module>> pairs = it1
                    .next();

            // Unlike getSettingsByName, this match ignores case.
            if (pairs.getKey().getModuleName().equalsIgnoreCase(modulename)) {
                activeSettings = pairs.getKey().getSettings();
            }
        }

        return activeSettings;
    }

    /**
     * Returns all the themes of the application.
     *
     * @return The application's theme(s)
     */
    public static Map<String, String> getAvailableThemes() {

        // Keeps only themes whose value parses as true. Boolean.parseBoolean ignores case, so
        // "TRUE" is kept while "yes" or "1" is dropped.
        Map<String, String> availableThemes = new HashMap<String, String>();
        Iterator<Entry<String, String>> itThemes = getApplicationModules()
                .getThemes().entrySet().iterator();

        while (itThemes.hasNext()) {
            Entry<String, String> pairThemes = itThemes.next();

            if (Boolean.parseBoolean(pairThemes.getValue()) == true) {
                availableThemes.put(pairThemes.getKey(), pairThemes.getValue());
            }
        }
        return availableThemes;
    }

    /**
     * Returns the network white list of the application.
     *
     * @return The network white list
     */
    public static String getNetworkWhiteList() {
        return getApplicationModules().getNetworkWhiteList();
    }

    /**************************************************************************/
    /************************** Private Methods *******************************/
    /**************************************************************************/
    /**
     * Parses the modules XML into Java objects.
     * 
     * @param context Application context
     */
    private void readXmlConfig(Context context) {
        InputStream inputStream = null;

        AssetManager assetManager = context.getAssets();
        try {
            inputStream = assetManager.open("app_modules.xml");
            applicationModules = XmlParser.readXmlModules(inputStream);
        } catch (IOException e) {
            // Leaves applicationModules null; the failure is only printed, not rethrown.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (DEBUG_MODE && applicationModules != null) {
            ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "[AppName:" + applicationModules.getAppName()
                            + "][AppVersion:"
                            + applicationModules.getAppVersion()
                            + "][AppTheme:"
                            + applicationModules.getAppTheme()
                            + "][DebugMode:"
                            + applicationModules.getDebugMode() + "]");

            Iterator<Entry<Module, List<Module>>> it = applicationModules
                    .getModules().entrySet().iterator();

            while (it.hasNext()) {
                Entry<Module, List<Module>> pairs = it
                        .next();

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                        TAG,
                        "[Module][" + pairs.getKey().getModuleName()
                                + "] status="
                                + pairs.getKey().getModuleDefaultState());

                List<Module> listDependencies = pairs.getValue();
                // Each module's dependency list is expected to be non-null here.
                for (Module mDependencies : listDependencies) {
                    ReportManagerAPI.log(
                            ReportManagerAPI.LogLevel.LL_DEBUG,
                            TAG,
                            "[Dependencies][" + mDependencies.getModuleName()
                                    + "] status="
                                    + mDependencies.getModuleDefaultState());
                }

                Iterator<Entry<String, String>> itArgs = pairs.getKey()
                        .getArguments().entrySet().iterator();

                Iterator<Entry<String, String>> itSets = pairs.getKey()
                        .getSettings().entrySet().iterator();

                while (itArgs.hasNext()) {
                    Entry<String, String> pairsArgs = itArgs.next();

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                            TAG,
                            "[Arguments][" + pairs.getKey().getModuleName()
                                    + "] key=" + pairsArgs.getKey()
                                    + " | value=" + pairsArgs.getValue());
                }
                while (itSets.hasNext()) {
                    Entry<String, String> pairSets = itSets
                            .next();

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                            TAG,
                            "[Settings][" + pairs.getKey().getModuleName()
                                    + "] key=" + pairSets.getKey()
                                    + " | value=" + pairSets.getValue());
                }
            }

            Iterator<Entry<String, String>> itThemes = applicationModules
                    .getThemes().entrySet().iterator();

            while (itThemes.hasNext()) {
                Entry<String, String> pairThemes = itThemes
                        .next();
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                        TAG, "[Theme] key=" + pairThemes.getKey()
                                + " | value=" + pairThemes.getValue());
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "[NetworkWhiteList] networkWhiteList="
                            + applicationModules.getNetworkWhiteList());
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "No modules were listed on the configuration file.");
        }
    }

    /**
     * Invokes the given method declared by the className.
     *
     * @param className The class that declares the method to be invoked
     * @param method Method to invoke
     * @param context Application context
     *
     * @return null if everything went well, otherwise the thrown Exception
     */
    public static Throwable invoke(String className, String method, Context context) {
        // Returns the caught exception. For InvocationTargetException it returns the cause, the
        // exception thrown by the invoked method. Exceptions not caught here propagate to the
        // caller, for example IllegalArgumentException when a matched method's parameter count
        // does not fit the arguments passed.
        Throwable exception = null;

        try {
            Class<?> cls = Class.forName(className);
            // Requires a no-argument constructor on the named class. A single instance is shared
            // by every matched method.
            Object t = (Object) cls.newInstance();

            Method[] allMethods = cls.getDeclaredMethods();
            for (Method m : allMethods) {
                String mname = m.getName();
                // Prefix match, so a method name "init" also runs "initialize" and "initSettings".
                // Their order follows getDeclaredMethods, which Java does not specify.
                if (!mname.startsWith(method)) {
                    continue;
                }

                // Allows private and package-private methods to be invoked.
                m.setAccessible(true);

                // A null context calls each matched method with no arguments. Otherwise each must
                // take exactly one parameter accepting the context.
                if (context == null) {
                    m.invoke(t);
                } else {
                    m.invoke(t, context);
                }
            }
        } catch (InstantiationException e) {
            exception = e;
        } catch (IllegalAccessException e) {
            exception = e;
        } catch (ClassNotFoundException e) {
            exception = e;
        } catch (InvocationTargetException e) {
            exception = e.getCause();
        }

        return exception;
    }

    /**
     * Gets the class of the module with the given name.
     */
    public static String getPackageName(String simpleName) {
        // Compares the module name case-sensitively and returns the first match's class string, or
        // null when none matches.
        Iterator<Entry<Module, List<Module>>> it = getApplicationModules()
                .getModules().entrySet().iterator();

        while (it.hasNext()) {
            Entry<Module, List<Module>> pairs = it
                    .next();

            Module element = pairs.getKey();
            if (element.getModuleName().equals(simpleName)) {
                return element.getModuleClass();
            }
        }

        return null;
    }

    /**
     * Gets all the settings of an individual module by module name.
     */
    private static Map<String, String> getSettingsByName(String fullClassName) {
        // The parameter is compared with the module name, not the module class. Returns null when
        // no module matches.
        Iterator<Entry<Module, List<Module>>> it = getApplicationModules()
                .getModules().entrySet().iterator();

        while (it.hasNext()) {
            Entry<Module, List<Module>> pairs = it
                    .next();

            Module element = pairs.getKey();
            if (element.getModuleName().equals(fullClassName)) {
                return element.getSettings();
            }
        }

        return null;
    }

    /**
     * Get all the arguments of an individual module.
     */
    private static Map<String, String> getArguments(String fullClassName) {
        // Unlike the other lookups, this matches on the module class. Returns null when no module
        // matches.
        Iterator<Entry<Module, List<Module>>> it = getApplicationModules()
                .getModules().entrySet().iterator();

        while (it.hasNext()) {
            Entry<Module, List<Module>> pairs = it
                    .next();

            Module element = pairs.getKey();
            if (element.getModuleClass().equals(fullClassName)) {
                return element.getArguments();
            }
        }

        return null;
    }

    /**
     * Get all the arguments of an individual module by module name.
     */
    private static Map<String, String> getArgumentsByName(String name) {
        // Matches on the module name, case-sensitively. Returns null when no module matches.
        Iterator<Entry<Module, List<Module>>> it = getApplicationModules()
                .getModules().entrySet().iterator();

        while (it.hasNext()) {
            Entry<Module, List<Module>> pairs = it
                    .next();

            Module element = pairs.getKey();
            if (element.getModuleName().equals(name)) {
                return element.getArguments();
            }
        }

        return null;
    }

    /**
     * Get the boolean value of an individual boolean-type argument of an
     * individual module.
     */
    public static boolean isBoolArgumentEnabled(String fullClassName,
            String argumentName) {
        // Returns false when the module or argument is missing. Values compare ignoring case:
        // "TRUE" gives true and "yes" gives false.
        Map<String, String> listArguments = getArguments(fullClassName);

        if (listArguments != null
                && listArguments.containsKey(argumentName)) {
            String value = listArguments.get(argumentName);
            if (value.equalsIgnoreCase("true")
                    || value.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(value);
            }
        }
        return false;
    }

    /**
     * Get the boolean value of an individual boolean-type argument of an
     * individual module by module name.
     */
    public static boolean isBoolArgumentEnabledName(String moduleName,
            String argumentName) {
        Map<String, String> listArguments = getArgumentsByName(moduleName);

        if (listArguments != null
                && listArguments.containsKey(argumentName)) {
            String value = listArguments.get(argumentName);
            if (value.equalsIgnoreCase("true")
                    || value.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(value);
            }
        }
        return false;
    }

    /**
     * Get the String value of an individual String-type argument of an
     * individual module.
     */
    public static String getStringArgument(String fullClassName,
            String argumentName) {
        // A missing module or argument gives an empty result rather than null.
        Map<String, String> listArguments = getArguments(fullClassName);

        if (listArguments != null
                && listArguments.containsKey(argumentName)) {
            return listArguments.get(argumentName);
        }
        return "";
    }

    /**
     * Get the String value of an individual String-type argument of an
     * individual module by module name.
     */
    public static String getStringArgumentByName(String moduleName,
            String argumentName) {
        Map<String, String> listArguments = getArgumentsByName(moduleName);

        if (listArguments != null
                && listArguments.containsKey(argumentName)) {
            return listArguments.get(argumentName);
        }
        return "";
    }

    /**
     * Check if a particular value exists in an individual String-type argument
     * of an individual module.
     */
    public static boolean isStringArgumentEnabled(String fullClassName,
            String argumentName, String valueToCheck) {
        // Substring check, not an exact match. An argument value "SINGLE,GROUP" checked for
        // "GROUP" gives true, and checked for "SING" also gives true.
        String listArguments = getStringArgument(fullClassName, argumentName);

        if (listArguments != null && valueToCheck != null) {
            return listArguments.contains(valueToCheck);
        }
        return false;
    }

    /**
     * Check if a particular value exists in an individual String-type argument
     * of an individual module by module name.
     */
    public static boolean isStringArgumentEnabledName(String moduleName,
            String argumentName, String valueToCheck) {
        String listArguments =
                getStringArgumentByName(moduleName, argumentName);

        if (listArguments != null && valueToCheck != null) {
            return listArguments.contains(valueToCheck);
        }
        return false;
    }

    /**
     * Get the int value of an individual int-type argument of an individual
     * module.
     */
    public static int getIntArgument(String fullClassName, String argumentName) {
        // -1 means the module or argument is missing or the value is not an integer, so a stored
        // -1 cannot be told apart. "30" gives 30. "abc" gives -1 and logs a warning.
        Map<String, String> listArguments = getArguments(fullClassName);

        if (listArguments != null
                && listArguments.containsKey(argumentName)) {
            String value = listArguments.get(argumentName);

            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                        "Not a valid value for " + argumentName);
            }
        }

        return -1;
    }

    /**
     * Get the int value of an individual int-type argument of an individual
     * module by module name.
     */
    public static int getIntArgumentByName(String moduleName, String argumentName){
        Map<String, String> listArguments = getArgumentsByName(moduleName);

        if (listArguments != null && listArguments.containsKey(argumentName)) {
            String value = listArguments.get(argumentName);

            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                        "Not a valid value for " + argumentName);
            }
        }

        return -1;
    }

    /**
     * Verify if a particular module is activated or not using the name of the
     * module.
     *
     * @param context Application context
     * @param moduleName The name of the module to check
     */
    public static boolean isModuleAvailableByName(Context context,
            String moduleName) {

        // Rebuilds the active module map on every call. The name match is case-sensitive, and only
        // modules with both default state and availability true count.
        Iterator<Entry<Module, List<Module>>> it = getActiveModules(context)
                .entrySet().iterator();

        while (it.hasNext()) {
            Entry<Module, List<Module>> pairs = it.next();

            Module element = pairs.getKey();
            if (element.getModuleName().equals(moduleName)) {
                return true;
            }
        }

        return false;
    }
}
