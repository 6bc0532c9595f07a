package com.briroto.android.controls.map.glympsemap;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briroto.android.api.GBriroto;
import com.briroto.android.controls.map.google.BrirotoMapViewGoogle;
import com.briroto.android.controls.map.here.BrirotoMapViewHere;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.map.GMapManager;
import com.briroto.android.map.GMapManagerViewListener;
import com.briroto.android.map.GMapProvider;
import com.briroto.android.map.MCP;
import com.briroto.android.map.MapConstants;
import com.briroto.android.map.MapManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;

/**
 * Hosts one map view (Google, HERE or the unavailable placeholder) with a logo overlay inside a
 * RelativeLayout it keeps across view recreations. It can swap the map for a full-screen web view
 * and starts the map manager once the provider reports it is initialized.
 */
public class BrirotoMapFragment
    extends Fragment
    implements ViewTreeObserver.OnGlobalLayoutListener, OnProviderInitializedListener, GMapManagerViewListener
{
    /**
     * Initialize and return the GL map.
     *
     * @return a GMap.
     */
    public BrirotoMapViewGoogle createMapProviderGoogle()
    {
        return (BrirotoMapViewGoogle) createMapProvider(false);
    }

    /**
     * Initialize and return the HERE map.
     *
     * @return a HERE map.
     */
    public BrirotoMapViewHere createMapProviderHere()
    {
        if (isHereSdkPresent()) {
            hasHereAppCredentials(getActivity());
        }
        return new BrirotoMapViewHere(getActivity());
    }

    /**
     * Is google play services available?
     *
     * @return True if Google Map APIs can be used safely; False otherwise.
     */
    private boolean isGooglePlayAvailable(Context context, Bundle savedInstanceState)
    {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return (status == ConnectionResult.SUCCESS);
    }

    final int minPlayServicesVersion = 3136136;

    private boolean isPlayServicesVersionSufficient(Context context, Bundle savedInstanceState)
    {
        // GOOGLE_PLAY_SERVICES_VERSION_CODE is the client library version the app was built
        // against, so this result does not vary by device.
        return (GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE >= minPlayServicesVersion);
    }

    /**
     * reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower 16,
     * so 2 << 16 = 0x20000 means OpenGL ES 2.0.
     */
    final int minGlEsVersion = (2 << 16);

    private boolean isOpenGlSufficient(Context context, Bundle savedInstanceState)
    {
        //  Check system feature.
        try {
            //  Check if OpenGL is sufficient.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // Equal passes, so a device reporting exactly 0x20000 qualifies. Any Throwable above
            // falls through to the failure log and counts as insufficient.
            if (configurationInfo.reqGlEsVersion >= minGlEsVersion)
                return true;
        }
        catch (Throwable ignoreErrors)
        {
        }
        Log.d(TAG, "OpenGL out of date");
        return false;
    }

    /**
     * Create GMap provider to be used when map is unavailable cause of not matching requirements.
     *
     * @param reasonStringId It's string resource ID to be shown in view.
     *
     * @return Map provider BrirotoMapViewUnavailable.
     */
    public BrirotoMapViewUnavailable createMapProviderUnavailable(int reasonStringId)
    {
        return new BrirotoMapViewUnavailable(getActivity(), reasonStringId);
    }

    /**
     * True only when the manifest meta-data has a com.google.android.maps.v2.API_KEY value that
     * Helpers.isEmpty does not reject. Any exception while reading the package info also yields
     * false.
     */
    private boolean hasGoogleMapsApiKey(Context context, Bundle savedInstanceState)
    {
        //  Assume failure.
        try
        {
            //  If metadata has Google Map key provided then assume map API ready.
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null)
            {
                Bundle bundle = appInfo.metaData;
                if (bundle != null && !Helpers.isEmpty(bundle.getString("com.google.android.maps.v2.API_KEY")))
                    return true;
            }
        }
        catch(Throwable t)
        {
        }

        //  Log error.
        Log.d(TAG, "No Google Maps V2 Api Key provided");
        return false;
    }

    /**
     * Detects the Maps app by package name. Only NameNotFoundException is caught, so other
     * failures propagate.
     */
    private boolean isGoogleMapsInstalled(Context context, Bundle savedInstanceState)
    {
        //  Assume failure.
        boolean result = false;
        try
        {
            //  Check Google Maps is installed.
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            result = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d(TAG, "Google Maps not installed");
        }
        return result;
    }

    private boolean isGoogleMapsInitialized(Context context, Bundle savedInstanceState)
    {
        boolean result = true;

        // Runs last in the check chain, so initialization is attempted only after every earlier
        // check has passed. It uses the activity's application context, not the context parameter.
        if (MapsInitializer.initialize(getActivity().getApplicationContext()) != ConnectionResult.SUCCESS) {
            Log.d(TAG, "Google Maps not initialized");
            result = false;
        }

        return result;
    }

    /**
     * Detect whether HERE Maps SDK is present
     *
     * @return true if the HERE SDK is integrated, false otherwise
     */
    private boolean isHereSdkPresent()
    {
    	boolean result;
        try {
        	// Looked up by name so this class needs no compile-time dependency on the HERE SDK.
        	Class.forName("com.here.android.mpa.mapping.MapView");
        	result = true;
        } catch (ClassNotFoundException e) {
        	Log.e("MapControl", "Nokia Maps Library not found.");
        	result = false;
        }
        return result;
    }

    /**
     * Detect whether HERE Application Credentials have been defined in the AndroidManifest.xml
     */
    private boolean hasHereAppCredentials(Context context)
    {
        try {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                Bundle bundle = applicationInfo.metaData;
                if (bundle != null) {
                    String nokiaAppId = bundle.getString("com.here.android.maps.appid");
                    String nokiaAppToken = bundle.getString("com.here.android.maps.apptoken");
                    // Both values must exist; empty strings still pass.
                    if ((nokiaAppId != null) && (nokiaAppToken != null)) {
                        // Only the presence of these values is checked.
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("MapControl", "Nokia HERE Maps: App ID & Token Check failed");
        }

        return false;
    }

    /**
     * Create primary GMap provider.
     *
     * @param showUnavailable Show unavailable map provider if needed.
     *
     * @return GMap provider or null if provider is unavailable and showUnavailable==false.
     */
    private BrirotoMapView createMapProvider(boolean showUnavailable)
    {
        BrirotoMapView mapProvider = null;

        Context context = getActivity();
        // A null context is only logged. Creation goes on, and the checks below receive null.
        if (context == null)
        {
            //  We need context for map. It may be incorrect to do this
            //  here but results is at least NPE or bad behavior, if
            //  context is null at this point.
            Log.e("BrirotoMap", "Context is null. Google Map creation may not succeed.");
        }

        // The reason id doubles as the success flag: google_maps_ok means every check passed.
        int unavailableReasonStringId = getUnavailableReasonStringId(context);

        //  Check whether we support current Google Play client or not.
        if (R.string.google_maps_ok == unavailableReasonStringId)
        {
            mapProvider = new BrirotoMapViewGoogle(context, null);
        }
        else
        {
            // With showUnavailable false, a failed check returns null, so callers must handle
            // that.
            if (showUnavailable)
            {
                //  No provider supported. Show statically the reason.
                mapProvider = new BrirotoMapViewUnavailable(context, unavailableReasonStringId);
            }
        }

        return mapProvider;
    }

    private int getUnavailableReasonStringId(Context context)
    {
        // Checks run in this order and stop at the first failure, whose message becomes the
        // reason. Reordering changes which message is shown when several checks fail.
        return !isGooglePlayAvailable(getActivity(), null)? R.string.google_play_services_unavailable
             : !isPlayServicesVersionSufficient(context, null)? R.string.google_play_services_out_of_date
             : !isOpenGlSufficient(context, null)? R.string.opengl_out_of_date
             : !hasGoogleMapsApiKey(context, null)? R.string.google_map_key_not_provided
             : !isGoogleMapsInstalled(context, null)? R.string.google_maps_not_installed
             : !isGoogleMapsInitialized(context, null)? R.string.google_maps_not_initialized
             : R.string.google_maps_ok;
    }

    private static final String TAG = "BrirotoMapFragment";
    private GBriroto briroto;
    private MapManager mapManager;

    /** Handle the most of the operations with every map provider. */
    private GMapProvider mapProvider;

    private OnMapAvailableListener mapAvailableListener;

    public BrirotoMapFragment()
    {
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Lifecycle calls reach the map only once a provider exists, that is, after setMapProvider
        // or attachBriroto.
        if (mapProvider != null)
        {
            ((BrirotoMapView)mapProvider).onLowMemory();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mapProvider != null)
        {
            ((BrirotoMapView)mapProvider).onDestroy();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mapProvider != null)
        {
            ((BrirotoMapView)mapProvider).onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mapProvider != null)
        {
            ((BrirotoMapView)mapProvider).onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (mapProvider != null)
        {
            ((BrirotoMapView)mapProvider).onSaveInstanceState(outState);
        }
    }

    ViewGroup container;
    ImageView logoView;
    private DisplayMetrics displayMetrics;
    private RelativeLayout.LayoutParams logoParams;
    /**
     * One shared instance is given to the container, the map view and the web view, so changing it
     * changes all three.
     */
    private RelativeLayout.LayoutParams fullscreenParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context context = getActivity();
        // The container outlives the view hierarchy. It is detached from its previous parent so it
        // can be returned again, since a view may have only one parent.
        if (this.container != null)
        {
            ((ViewGroup)this.container.getParent()).removeView(this.container);
        }
        // The logo and display metrics are set up only on the first call.
        if (this.container == null)
        {
            this.container = new RelativeLayout(context);
            this.container.setLayoutParams(fullscreenParams);

            logoView = new ImageView(context);
            Drawable logoImageDrawable = getDrawableByName("briroto_logo_blue");
            logoView.setImageDrawable(logoImageDrawable);
            logoView.setScaleType(ImageView.ScaleType.FIT_XY);

            // dipToPixels reads these metrics, so nothing may call it before the first
            // onCreateView.
            displayMetrics = context.getResources().getDisplayMetrics();

            //  Default logo view params: align bottom-right corner and specific size.
            logoParams = new RelativeLayout.LayoutParams((int)dipToPixels(51), (int)dipToPixels(16));
            // The default logo is 51 x 16 dp (e.g. 102 x 32 px at density 2.0) pinned
            // bottom-right, which is position 1 in configureLogo.
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            final int dips = (int) dipToPixels(5);
            final int dips_2 = (int) dipToPixels(4);
            // 5 dp left and right, 4 dp top and bottom.
            logoParams.setMargins(dips, dips_2, dips, dips_2);
            logoView.setLayoutParams(logoParams);
            // 204 of 255 is what configureLogo produces for a LOGO_ALPHA_KEY of 80 percent.
            logoView.setAlpha(204);
        }
        return this.container;
    }

    private Drawable getDrawableByName(String name)
    {
        BitmapDrawable res = null;
        Context context = getActivity();
        if (context != null)
        {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(name, "drawable",
                    context.getPackageName());
            if (resourceId != 0)
            {
                // Returns null when no activity is attached or the name has no drawable, so
                // callers must check. The cast assumes a bitmap resource.
                res = (BitmapDrawable)resources.getDrawable(resourceId);
            }
        }

        return res;
    }

    /**
     * Attach Briroto for this fragment.
     */
    public void attachBriroto(GBriroto briroto)
    {
        //  If no map provider set up then use default.
        if (mapProvider == null)
            mapProvider = (GMapProvider) createMapProvider(true);

        // By here mapProvider is either the one from setMapProvider or a new Google map or
        // placeholder, never null. Storing briroto also makes later setMapProvider calls no-ops.
        this.briroto = briroto;
        // mapManager must exist before initialize, because a provider may report success
        // synchronously and onProviderInitialized starts the manager.
        mapManager = new MapManager();
        mapManager.setMapManagerViewListener(this);

        //  Asynchronously initialize map provider. After initialization fine adjust
        //  all managers and user interface;
        ((BrirotoMapView)mapProvider).initialize(this);
        // addMapView uses container, so attachBriroto must follow onCreateView.
        addMapView();
    }

    public GMapManager getMapManager()
    {
        return mapManager;
    }

    /**
     * Ignored once attachBriroto has stored a non-null briroto.
     */
    public void setMapProvider(GMapProvider mapProvider)
    {
        //  Allow setting the provider only before Briroto is attached.
        if (briroto == null)
            this.mapProvider = mapProvider;
    }

    public void setOnMapAvailableListener(OnMapAvailableListener listener)
    {
        mapAvailableListener = listener;
    }

    @Override
    public void onProviderInitialized(boolean success)
    {
        // On failure nothing is started and the listener is not notified.
        if (success)
        {
            //  Start map provider.
            ((BrirotoMapView)mapProvider).start();

            //  Start manager.
            mapManager.start(briroto, mapProvider);

            if (mapAvailableListener != null)
            {
                mapAvailableListener.onMapAvailable();
            }
        }
    }

    @Override
    public void showView(int view, GPrimitive info)
    {
        // 1 shows the map and 2 a web page at the given URL; other values are ignored. A type-2
        // request without a URL keeps the current view.
        switch (view)
        {
            case 1:
                clearCurrentView();
                addMapView();
                break;

            case 2:
                String url = info.getString(MCP.ALT_VIEW_KEY_URL());
                if (url != null)
                {
                    clearCurrentView();
                    showWebView(url);
                }
                break;
        }
    }

    private View currentView;
    private WebView webView;

    private void clearCurrentView()
    {
        // These are identity comparisons: currentView is the map provider object itself or the web
        // view.
        if (currentView == mapProvider)
        {
            removeMapView();
        }
        else if (currentView == webView)
        {
            removeWebView();
        }
    }

    private void removeMapView()
    {
        // Removed while still attached: a detached view hands out a fresh observer.
        ((View)mapProvider).getViewTreeObserver().removeGlobalOnLayoutListener(this);
        container.removeView((View)mapProvider);
        container.removeView(logoView);
        currentView = null;
    }

    private void removeWebView()
    {
        container.removeView(webView);
        webView.destroy();
        // Dropping the reference means the next type-2 request builds a new WebView.
        webView = null;
        currentView = null;
    }

    private void addMapView()
    {
        View mapProviderView = (View)mapProvider;

        // Registered on every add, so the manager hears of the map size after each layout.
        mapProviderView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        //  Default visible viewport is the whole screen.
        mapProviderView.setLayoutParams(fullscreenParams);

        //  View may be already added to some parent. We can not add view to new
        //  parent without remove it from current parent, if it exists.
        ViewGroup viewGroup = (ViewGroup)mapProviderView.getParent();
        if (viewGroup != null)
        {
            viewGroup.removeView(mapProviderView);
        }

        //  Add map view.
        container.addView(mapProviderView);

        //  Add logo view.
        viewGroup = (ViewGroup)logoView.getParent();
        if (viewGroup != null)
        {
            viewGroup.removeView(logoView);
        }
        // The logo is added after the map so it draws on top.
        container.addView(logoView);

        currentView = mapProviderView;
    }

    private void showWebView(String url)
    {
        Context context = getActivity();
        webView = new WebView(context);
        webView.setLayoutParams(fullscreenParams);
        container.addView(webView);
        currentView = webView;
        webView.loadUrl(url);
    }

    @Override
    public void configureLogo(GPrimitive info)
    {
        //  Not set any changes by default.
        boolean changed = false;

        // Any logo type key marks the layout as changed, even an unknown type. The drawable is
        // swapped only when a provider exists and the resource resolves.
        if (info.hasKey(MCP.LOGO_TYPE_KEY()))
        {
            changed = true;
            switch ((int)info.getLong(MCP.LOGO_TYPE_KEY()))
            {
                case 1:
                {
                    if (mapProvider != null)
                    {
                        Drawable logoImageDrawable = getDrawableByName("briroto_logo_blue");
                        if (logoImageDrawable != null)
                        {
                            logoView.setImageDrawable(logoImageDrawable);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (mapProvider != null)
                    {
                        Drawable logoImageDrawable = getDrawableByName("briroto_logo_blue");
                        if (logoImageDrawable != null)
                        {
                            logoView.setImageDrawable(logoImageDrawable);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        if (info.hasKey(MapConstants.LOGO_POSITION_KEY()))
        {
            changed = true;

            // 1 bottom-right, 2 bottom-left, 3 top-right, 4 top-left; any other value keeps the
            // previous anchoring.
            int position = (int)info.getLong(MapConstants.LOGO_POSITION_KEY());

            // Each block works on a copy and then replaces logoParams, so position, size and
            // padding apply in that order.
            RelativeLayout.LayoutParams params = copyLayoutParams(logoParams);

            switch (position)
            {
                case 1:
                    // The copy carries the old rules, so the opposite edges are cleared with 0.
                    // Leaving both TOP and BOTTOM set would stretch the logo vertically.
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;

                case 2:
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    break;

                case 3:
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;

                case 4:
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    break;

                default:
                    break;
            }

            logoParams = params;
        }

        if (info.hasKey(MapConstants.LOGO_PACKED_SIZE_KEY()))
        {
            changed = true;

            RelativeLayout.LayoutParams params = copyLayoutParams(logoParams);

            long packedSize = info.getLong(MapConstants.LOGO_PACKED_SIZE_KEY());
            // Packed as width * 1000 + height in dp, each 0 to 999; e.g. 51016 gives 51 x 16 dp.
            // The division runs on the long before conversion to float, so only whole dp survive.
            float w = packedSize / 1000;
            float h = packedSize % 1000;
            params.width = (int) dipToPixels(w);
            params.height = (int)dipToPixels(h) ;
            logoParams = params;
        }

        if (info.hasKey(MapConstants.LOGO_PACKED_PADDING_KEY()))
        {
            changed = true;

            RelativeLayout.LayoutParams params = copyLayoutParams(logoParams);

            long packedPadding = info.getLong(MapConstants.LOGO_PACKED_PADDING_KEY());
            // Same packing as size: 5004 gives 5 dp left and right and 4 dp top and bottom.
            float mw = packedPadding / 1000;
            float mh = packedPadding % 1000;
            final int dips = (int) dipToPixels(mw);
            final int dips_2 = (int) dipToPixels(mh);
            params.leftMargin = dips;
            params.rightMargin = dips;
            params.topMargin = dips_2;
            params.bottomMargin = dips_2;
            logoParams = params;
        }

        if (info.hasKey(MapConstants.LOGO_ALPHA_KEY()))
        {
            // Percent 0 to 100 mapped to 0 to 255: 80 gives 204. Alpha alone does not set changed,
            // since it needs no relayout.
            float alpha = info.getLong(MapConstants.LOGO_ALPHA_KEY());
            final int alpha51 = (int)((alpha / 100.0F) * 255.0F);
            logoView.setAlpha(alpha51);
        }

        if (changed)
        {
            logoView.setLayoutParams(logoParams);
            // Forcing layout is deferred to the handler's next turn, after the new params are in
            // place.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    container.forceLayout();
                    logoView.forceLayout();
                }
            });
        }
    }

    /**
     * Binds to the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler();

    @Override
    public void onGlobalLayout()
    {
        //  We know the size of viewport when it is measured, not when briroto instance
        //  has been created.
        if (mapManager != null)
        {
            // mapManager is null until attachBriroto, so layouts before that are not reported.
            mapManager.mapSizeChanged();
        }
    }

    /**
     * Utility method to convert density-independent pixels (dp) to pixels (px).
     * @param dips  value in dp.
     * @return value in pixels.
     */
    public float dipToPixels(float dips)
    {
        // E.g. 5 dp at density 1.5 gives 7.5 px; callers truncate the result with (int).
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, displayMetrics);
    }

    public RelativeLayout.LayoutParams copyLayoutParams(RelativeLayout.LayoutParams layoutParams)
    {
        // Width, height and margins come through the margin constructor; every rule is copied below.
        RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutParams);
        int[] rules = layoutParams.getRules();
        // getRules() is indexed by verb, so addRule(i, rules[i]) rewrites each one, including
        // cleared 0 entries.
        for (int i=0; i<rules.length; i++)
            res.addRule(i, rules[i]);

        return res;
    }
}
