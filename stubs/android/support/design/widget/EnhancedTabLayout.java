// Stand-in for EnhancedTabLayout, a tab layout library class kept under the support library's
// package with shortened member names (not served by any registry here): a TabLayout whose tabs
// take their views from the pager's adapter when it implements EnhancedTabLayout.b.
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class EnhancedTabLayout extends TabLayout {

    /** An adapter that gives each tab its own view. */
    public interface b {
        View a(int index);
    }

    private ViewPager pager;

    public EnhancedTabLayout(Context context) {
        super(context);
    }

    public EnhancedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        pager = viewPager;
        super.setupWithViewPager(viewPager);
    }

    /** TabLayout rebuilds its tabs from the adapter here; each then gets the adapter's view. */
    @Override
    void populateFromPagerAdapter() {
        super.populateFromPagerAdapter();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter instanceof b) {
            for (int i = 0; i < getTabCount() && i < adapter.getCount(); i++) {
                Tab tab = getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(((b) adapter).a(i));
                }
            }
        }
    }
}
