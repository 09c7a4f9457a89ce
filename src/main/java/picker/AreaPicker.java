/*
 * Shows a dialog with three linked NumberPicker wheels for province, city and county, built from a
 * tree that the constructor reads once from the asset area.json. Each AreaAdapter field holds the
 * entries of one wheel. LinkagePickerView.select refills the city and county adapters from the
 * chosen parents and then redraws all three wheels, so wheel value i matches adapter item i. The
 * constructor, setSelected and every wheel change go through select, and select reports the three
 * current areas to the linkage listener when one is set. OK reads the wheel values back through
 * the adapters and passes the areas to the picked listener.
 */
package picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import utils.FileUtils;

/**
 * Dialog for picking a province, city and county, linked so that each wheel lists the children of
 * the one before it. The areas come from the asset "area.json": an array of
 * {name, children:[{name, children:[{name}]}]}. A text above the wheels can show the current
 * choice; OK hands the three picked areas to the OnAreaPickedListener.
 */
public class AreaPicker {
    private final Activity activity;
    private final List<Area> provinces;
    private final AreaAdapter provinceAdapter = new AreaAdapter();
    private final AreaAdapter cityAdapter = new AreaAdapter();
    private final AreaAdapter countyAdapter = new AreaAdapter();
    private final TextView resultView;
    private final LinkagePickerView pickerView;
    private OnAreaPickedListener onAreaPickedListener = null;

    public AreaPicker(Activity activity) {
        this.activity = activity;
        // The asset is parsed here, so a missing or unreadable area.json makes construction throw
        // IllegalStateException.
        this.provinces = loadAreas(activity);
        this.resultView = new TextView(activity);
        this.resultView.setGravity(Gravity.CENTER);
        this.pickerView = new LinkagePickerView(activity);
        provinceAdapter.setItems(provinces);
        // select fetches item 0 at the province and city levels, so it needs at least one
        // province, and a first province with at least one city. It leaves the first province, its
        // first city and that city's first county showing.
        pickerView.select(0, 0, 0);
    }

    /**
     * 0 shows province, city and county; 1 province and city; 2 the province only.
     */
    public void setLevel(int level) {
        // Level 1 hides only the county wheel, and level 2 or higher hides both. A hidden wheel
        // keeps its value, and onConfirm still passes its area to the listener.
        pickerView.cityWheel.setVisibility(level <= 1 ? View.VISIBLE : View.GONE);
        pickerView.countyWheel.setVisibility(level == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Preselects the areas with these names; a name not found selects the first entry.
     */
    public void setSelected(String province, String city, String county) {
        int p = provinceAdapter.indexOf(province);
        // Each lookup must follow the refill above it, because a city is searched only among the
        // chosen province's children. Example: an unknown province gives p = 0, so the city is
        // then searched among the first province's cities. select then repeats the same refills
        // with the found positions.
        cityAdapter.setItems(provinceAdapter.getItem(p).getChildren());
        int c = cityAdapter.indexOf(city);
        countyAdapter.setItems(cityAdapter.getItem(c).getChildren());
        int co = countyAdapter.indexOf(county);
        pickerView.select(p, c, co);
    }

    public void setOnAreaPickedListener(OnAreaPickedListener listener) {
        this.onAreaPickedListener = listener;
    }

    public LinkagePickerView getPickerView() {
        return pickerView;
    }

    public AreaAdapter getProvinceAdapter() {
        return provinceAdapter;
    }

    public AreaAdapter getCityAdapter() {
        return cityAdapter;
    }

    public AreaAdapter getCountyAdapter() {
        return countyAdapter;
    }

    public TextView getResultView() {
        return resultView;
    }

    public void show() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // A View may have only one parent, so both views are removed from the previous dialog's
        // layout before they are added to the new one; without this, a second show would throw
        // IllegalStateException.
        detach(resultView);
        detach(pickerView);
        content.addView(resultView);
        content.addView(pickerView);
        // Reports the current choice once as the dialog opens, so the linkage listener sees it
        // before any wheel moves.
        pickerView.notifySelected();
        new AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void onConfirm() {
        if (onAreaPickedListener != null) {
            onAreaPickedListener.onAreaPicked(pickerView.getProvince(), pickerView.getCity(), pickerView.getCounty());
        }
    }

    private static List<Area> loadAreas(Activity activity) {
        String text;
        try (InputStream in = activity.getAssets().open("area.json")) {
            text = FileUtils.readString(in, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("area.json not readable", e);
        }
        return Area.parseList(JSON.parseArray(text));
    }

    /**
     * A province, city or county.
     */
    public static class Area {
        private final String name;
        private final List<Area> children;

        Area(String name, List<Area> children) {
            this.name = name;
            this.children = children;
        }

        static List<Area> parseList(JSONArray array) {
            List<Area> areas = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // Recurses into each entry's children. A missing "children" key gives an empty
                    // list, so counties end with no children rather than null.
                    areas.add(new Area(json.getString("name"), parseList(json.getJSONArray("children"))));
                }
            }
            return areas;
        }

        public String getName() {
            return name;
        }

        public List<Area> getChildren() {
            return children;
        }
    }

    /**
     * The entries of one wheel.
     */
    public static class AreaAdapter {
        private List<Area> items = new ArrayList<>();

        void setItems(List<Area> items) {
            // Stores the given list itself, so the adapter shows the tree's own child list of the
            // chosen parent.
            this.items = items;
        }

        public int getItemCount() {
            return items.size();
        }

        public Area getItem(int index) {
            return items.get(index);
        }

        /**
         * The text a wheel shows for an entry.
         */
        public String getItemText(Object item) {
            return ((Area) item).getName();
        }

        int indexOf(String name) {
            // Matches the first entry whose name is exactly equal, case-sensitive. A name not
            // found, including null, gives 0 rather than -1, so the result is a usable position
            // whenever the list is not empty.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getName().equals(name)) {
                    return i;
                }
            }
            return 0;
        }

        String[] getTexts() {
            // Texts are in item order, so a wheel value doubles as the index that getItem uses.
            String[] texts = new String[items.size()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = getItemText(items.get(i));
            }
            return texts;
        }
    }

    /**
     * The three linked wheels.
     */
    public class LinkagePickerView extends LinearLayout {
        private final NumberPicker provinceWheel;
        private final NumberPicker cityWheel;
        private final NumberPicker countyWheel;
        private OnLinkageSelectedListener onLinkageSelectedListener = null;

        LinkagePickerView(Activity activity) {
            super(activity);
            setOrientation(HORIZONTAL);
            provinceWheel = addWheel(activity);
            cityWheel = addWheel(activity);
            countyWheel = addWheel(activity);
            // Moving the province resets city and county to their first entries, and moving the
            // city resets the county. A county change also goes through select, which refills the
            // same lists and reports the choice. Example: scrolling the province wheel to 3 shows
            // province 3's cities at position 0, and the counties of its first city at position 0.
            provinceWheel.setOnValueChangedListener((picker, oldVal, newVal) -> select(newVal, 0, 0));
            cityWheel.setOnValueChangedListener((picker, oldVal, newVal) -> select(provinceWheel.getValue(), newVal, 0));
            countyWheel.setOnValueChangedListener((picker, oldVal, newVal) -> select(provinceWheel.getValue(), cityWheel.getValue(), newVal));
        }

        private NumberPicker addWheel(Activity activity) {
            NumberPicker wheel = new NumberPicker(activity);
            // Without wrapping, scrolling past the last entry stops there instead of jumping back
            // to the first.
            wheel.setWrapSelectorWheel(false);
            // Zero width with weight 1 splits the row equally among the visible wheels; a GONE
            // wheel takes no space.
            addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            return wheel;
        }

        public void setOnLinkageSelectedListener(OnLinkageSelectedListener listener) {
            this.onLinkageSelectedListener = listener;
        }

        Area getProvince() {
            return provinceAdapter.getItem(provinceWheel.getValue());
        }

        Area getCity() {
            return cityAdapter.getItem(cityWheel.getValue());
        }

        Area getCounty() {
            return countyAdapter.getItem(countyWheel.getValue());
        }

        /**
         * Shows the given positions, refilling the city and county wheels from the chosen parents.
         */
        void select(int province, int city, int county) {
            // The city list must be set before the county list, because the county list is read
            // from the city adapter at position city.
            cityAdapter.setItems(provinceAdapter.getItem(province).getChildren());
            countyAdapter.setItems(cityAdapter.getItem(city).getChildren());
            fill(provinceWheel, provinceAdapter, province);
            fill(cityWheel, cityAdapter, city);
            fill(countyWheel, countyAdapter, county);
            notifySelected();
        }

        void notifySelected() {
            if (onLinkageSelectedListener != null) {
                onLinkageSelectedListener.onLinkageSelected(getProvince(), getCity(), getCounty());
            }
        }

        private void fill(NumberPicker wheel, AreaAdapter adapter, int value) {
            // The displayed values must be cleared before the range shrinks below their count.
            wheel.setDisplayedValues(null);
            wheel.setMinValue(0);
            // An adapter with n entries gives the range 0 to n-1, one position per displayed text.
            wheel.setMaxValue(adapter.getItemCount() - 1);
            wheel.setDisplayedValues(adapter.getTexts());
            // The value is set last, once the new list's range and texts are in place.
            wheel.setValue(value);
        }
    }

    public interface OnAreaPickedListener {
        void onAreaPicked(Area province, Area city, Area county);
    }

    public interface OnLinkageSelectedListener {
        /**
         * Receives the Area objects from getProvince, getCity and getCounty, typed as Object.
         */
        void onLinkageSelected(Object province, Object city, Object county);
    }
}
