/*
 * Runs the photo editor screen, where the user picks one part per category and one filter for a
 * picture drawn by EditorRenderer. onCreate builds the data first: it loads a channel's first
 * template, then its categories, assets and filters. It groups the assets by feature_type and
 * picks a random start index for each category. onCreateView then builds up to four category
 * buttons, a scrolling picker and the GL view from that data, so channel_id, from_game and badge
 * must be set before onCreate runs. The renderer calls back into getCurrentAsset, getCurrentFilter
 * and getCurrentFace, which read selectedIndex. The Done item makes the renderer produce a bitmap,
 * and OnTextureGenerated hands that bitmap to a ShareFragment.
 */
package io.kam.app.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.activeandroid.query.Select;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Channel;
import io.kam.app.model.Filter;
import io.kam.app.model.Template;
import io.kam.app.ui.ShareFragment;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The renderer receives this fragment three times, as its data source, its canvas click listener
 * and its texture-generated listener.
 */
public class EditorFragment extends Fragment implements EditorRenderer.EditorDataSource, EditorRenderer.OnCanvasClickedListener, EditorRenderer.OnTextureGeneratedListener {

    private static final String TAG = "Editor";
    /**
     * Becomes local_image of the synthetic badge asset, and is read only when from_game is set.
     */
    String badge;

	/**
	 * Slot c belongs to the category at position c of the sorted categories list; selectedIndex
	 * and the renderer's texture array use the same position.
	 */
	ImageButton[] categoryButton = new ImageButton[4];
	/**
	 * Holds, for each category position, an index into that category's list (hashedAssets or
	 * filters); an index equal to the list size means the trailing "none" button.
	 */
	int[] selectedIndex = new int[4];

	/**
	 * Picker buttons now shown in pickerLayout; populatePartPicker clears the list and
	 * deselectAllPickerButtons walks it.
	 */
	private final List<ImageButton> buttons = new ArrayList<ImageButton>();

	DisplayMetrics outMetrics;
    EditorRenderer renderer;
	EditorGLSurfaceView glEditorView;
	HorizontalScrollView pickerView;
	LinearLayout pickerLayout;
	/**
	 * The remote id used for the database lookup and the configured fallback in onCreate.
	 */
	public int channel_id;
    Channel channel;
    Template template;
	List<AssetCategory> categories;
	/**
	 * One list per category, keyed by feature_type, that holds the non-dirty assets of that type
	 * in sorted order.
	 */
	Hashtable<String, List<Asset>> hashedAssets;
	List<Asset> assets;
	List<Filter> filters;
	public String           baseImagePath;
    /**
     * When true, onCreate drops categories marked hide_after_game and adds the badge category, and
     * configureButtons gives such categories a button that only closes the picker.
     */
    boolean from_game = false;
    boolean badge_is_private = false;
    /**
     * One-shot timer from configureButtons that opens the first category; onDestroyView cancels
     * it.
     */
    Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept, with the fields the activity set, when the activity is recreated.
        setRetainInstance(true);

        // These metrics later fix the GL view's width and height.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

		// Get any hardcoded data
		Channel hardcoded_channel = Configuration.getHardcodedChannelFromId(getActivity(), channel_id);

		// Get any downloaded data
        channel = new Select().from(Channel.class).where("remote_id = ?", channel_id).executeSingle();
		// The downloaded row wins. The configured channel is used only when no row exists, and it
		// is then nulled so the merge further down does not append the channel's data to itself.
		if (channel == null){
			channel = hardcoded_channel;
			hardcoded_channel = null;
		}

        // Get template data
        if (channel != null) {
            List<Template> templates = channel.templates();
            if (templates != null){
                if (templates.size() > 0){
                    // Only the first template of the channel is used.
                    template = templates.get(0);
                    assets = template.assets();
                    // In game mode a new list is built, so categories marked hide_after_game are
                    // skipped without changing the template's own list, and then the badge
                    // category is appended.
                    if (from_game){
                        categories = new ArrayList<AssetCategory>();
                        for (AssetCategory cat : template.categories()){
                            // addGameCategory also appends to assets, so it relies on assets being
                            // set just above.
                            if (!cat.hide_after_game)
                                categories.add(cat);
                            else
                                Log.i(TAG, "HIDE CATEGORY: " + cat.name);
                        }
                        // Add Badge category
                        addGameCategory(categories);
                    }else{
                        categories = template.categories();
                    }

                    // Create our local filters list from the channel
                    List<Filter> temp_filters = channel.filters();
                    // A fresh list holds only the non-dirty filters, plus the configured ones when
                    // both channels exist.
                    filters = new ArrayList<Filter>();
                    if (temp_filters != null){
                        for (Filter fil : temp_filters){
                            if (!fil.isDirty())
                                filters.add(fil);
                        }
                    }
                    // Both a downloaded and a configured channel exist here, so the configured
                    // first template's assets and the configured filters are added after the
                    // downloaded ones.
                    if (hardcoded_channel != null){
                        assets.addAll(hardcoded_channel.templates().get(0).assets);
                        filters.addAll(hardcoded_channel.filters);
                    }

                }
            }
        }

        hashedAssets = new Hashtable<String, List<Asset>>();
        // Use categories to fill in hash table
        if (categories != null){
            // The sorted order fixes each category's position, which then indexes categoryButton,
            // selectedIndex and the renderer's textures.
            Collections.sort(categories);
            // Each shared asset takes the feature_type of the first sorted category, so the
            // grouping below files it under that category.
            ArrayList<Asset> shared_assets = Configuration.getHardcodedSharedAssets();
            if (shared_assets != null){
                if (categories.size() > 0){
                    AssetCategory first_category = categories.get(0);
                    for (Asset asset: shared_assets){
                        asset.feature_type = first_category.feature_type;
                    }
                    assets.addAll(shared_assets);
                }
            }


            // Every category gets an empty list first, so only assets whose feature_type names a
            // category are kept. If two categories share a type, the later list replaces the
            // earlier one.
            for (AssetCategory cat : categories){
                List<Asset> temp_assets = new ArrayList<Asset>();
                hashedAssets.put(cat.feature_type, temp_assets);
                Log.i(TAG, "CATEGORY: " + cat.feature_type);
            }
        }

        // Use assets to populate hash table
        if (assets != null) {
            // The assets are sorted before grouping, so each category list follows that order and
            // the stored indices refer to it.
            Collections.sort(assets);
            for (Asset asset : assets) {
                List<Asset> temp_assets = hashedAssets.get(asset.feature_type);
                // Dirty assets and assets with no matching category are logged and left out of
                // every list.
                if (temp_assets != null && !asset.isDirty()){
                    temp_assets.add(asset);
                }else{
                    if (temp_assets == null){
                        Log.i(TAG, "NO CATEGORY FOR ASSET: " + asset.objectId);
                    }else{
                        Log.i(TAG, "ASSET IS DIRTY: " + asset.objectId);
                    }
                }
            }

        }

        if (filters != null) {
            Collections.sort(filters);
        }

        // Randomly select the initial parts
        Random rand = new Random();
        // Each category starts on a random entry that is never the "none" button. For example,
        // with 5 assets nextInt(5) gives 0 to 4. An empty list gives 0, which equals its size, so
        // it starts on "none".
        if (categories != null) {

            int c = 0;
            for (AssetCategory cat : categories) {
                List<?> temp_assets;
                // Filter categories index into the shared filters list instead of a per-type asset
                // list.
                if (cat.is_filter) {
                    temp_assets = filters;
                } else {
                    temp_assets = hashedAssets.get(cat.feature_type);
                }
                if (temp_assets != null) {
                    // A zero size is checked first because nextInt throws when its bound is 0.
                    selectedIndex[c] = temp_assets.size() == 0 ? 0 : rand.nextInt(temp_assets.size());
                } else {
                    selectedIndex[c] = 0;
                }
                c++;
            }

        }
    }


    /**
     * Builds, in memory, a category and one asset that share feature_type "badge-999", so the
     * grouping in onCreate places the asset under that category. This method does not save either
     * of them. It reads template and appends to the assets field, so it must run after both are
     * set.
     */
    private void addGameCategory(List<AssetCategory> categories){
        AssetCategory category = new AssetCategory();
        // The category joins the list before its fields are set; the list holds the same object,
        // so the later assignments still show.
        categories.add(category);
        category.base_type = "none";
        category.feature_type = "badge-999";
        category.is_filter = false;
        category.name = "Badge";
        category.is_hardcoded = false;
        // With hide_after_game set, configureButtons leaves this button hidden in game mode and
        // wires it to didntClickPart, so its picker never opens.
        category.hide_after_game = true;
        category.local_version = 1;
        category.version = 1;
        category.template = template;


        Asset new_asset = new Asset();
        new_asset.is_hardcoded = false;
        new_asset.template = template;
        // Adding the asset to assets lets the grouping loop file it under "badge-999".
        assets.add(new_asset);

        new_asset.feature_type = "badge-999";
        new_asset.filename = "local_badge_0";
        new_asset.image_blend_mode = "kFATexture2DBlendNormal";
        new_asset.image_brightness = 1.0f;
        new_asset.image_contrast = 1.0f;
        new_asset.image_opacity = 1.0f;
        new_asset.image_saturation = 1.0f;
        new_asset.is_active = true;
        new_asset.is_fullscreen = false;
        new_asset.layer_blend_mode = "kFATexture2DBlendMultiply";
        new_asset.layer_brightness = 1.0f;
        new_asset.layer_contrast = 1.0f;
        new_asset.layer_opacity = 1.0f;
        new_asset.layer_saturation = 1.0f;
        // Its image comes from the badge field rather than from a downloaded file.
        new_asset.local_image = badge;
        new_asset.objectId = "badge_0";
        new_asset.offsetx = 0.0f;
        new_asset.offsety = -2.37f;
        new_asset.rotation = 0.0f;
        new_asset.scale = 1.0f;
        new_asset.sort_order = 0;
        new_asset.uses_face_detection = false;
        new_asset.is_unfiltered = true;
        new_asset.is_movable = true;
        new_asset.show_in_splash = false;
        new_asset.version = 1;
        new_asset.local_version = 1;

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		
        // configureButtons schedules a timer that calls glEditorView, and configureOpenGLEditor
        // assigns glEditorView right after in the same call, long before the 500 ms delay ends.
        View v = inflater.inflate(R.layout.kamio_editor_layout, container, false);
		configureButtons(v); 
		configureOpenGLEditor(v);

        // Needed so onCreateOptionsMenu is called and the Done item appears.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
		
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.kamio_editor_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.done_item:
                // OnTextureGenerated, registered as the renderer's listener, receives the finished
                // bitmap and opens the share screen.
                renderer.toTexture = true; // Tell the renderer to create a texture
                glEditorView.requestRender();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }


	private void configureOpenGLEditor(View v) {

		glEditorView = (EditorGLSurfaceView)v.findViewById(R.id.glEditorView);

        // This fragment fills the data source, click listener and texture listener slots.
        renderer = new EditorRenderer(getActivity().getBaseContext(), glEditorView, this, this, this);
        glEditorView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
        glEditorView.activateGestureDetection(renderer, renderer, renderer);
        // GLSurfaceView needs the client version set before setRenderer.
        glEditorView.setEGLContextClientVersion(2);
        glEditorView.setRenderer(renderer);
        // Set after setRenderer, as GLSurfaceView requires. In this mode frames are drawn only on
        // request, so every change below calls requestRender.
        glEditorView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
		  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.width = outMetrics.widthPixels;
		// Height is width divided by 0.75, a 3:4 portrait area; a 720 px wide screen gives a 960
		// px tall view.
		layoutParams.height = (int) (outMetrics.widthPixels / (3.0/4.0));
		glEditorView.setLayoutParams(layoutParams);

		CameraActivity.getPhotoTaken();
	}


    private void configureButtons(View v) {
        pickerView = (HorizontalScrollView) v.findViewById(R.id.pickerView);
        pickerLayout = (LinearLayout) v.findViewById(R.id.pickerLayout);

        categoryButton[0] = (ImageButton) v.findViewById(R.id.category0Button);
        categoryButton[1] = (ImageButton) v.findViewById(R.id.category1Button);
        categoryButton[2] = (ImageButton) v.findViewById(R.id.category2Button);
        categoryButton[3] = (ImageButton) v.findViewById(R.id.category3Button);


        // Hide all the part category buttons
        for (int i = 0; i < 4; i++) {
            // All four slots start hidden, so only slots with a category can become visible.
            categoryButton[i].setVisibility(View.GONE);
        }

        if (categories != null) {
            int c = 0;
            for (final AssetCategory category : categories) {
                // A final copy of the position, so the click listeners below keep their own index.
                final int categoryIndex = c;
                Log.i(TAG, "Category index: " + category.sort_order);

                // Show the current category
                if (!from_game || !category.hide_after_game)
                    categoryButton[c].setVisibility(View.VISIBLE);

                // Set the category icon
                if (category.is_hardcoded){
                    // For configured categories a drawable id is used before the HD icon id. Other
                    // categories load local_icon from app storage and keep the layout's image if
                    // that load fails.
                    if (category.hardcoded_drawable > 0){
                        categoryButton[c].setImageDrawable(getActivity().getResources().getDrawable(category.hardcoded_drawable));
                    }else if (category.hardcoded_icon_hd > 0){
                        categoryButton[c].setImageResource(category.hardcoded_icon_hd);
                    }
                }else{
                    Bitmap bm = loadLocalBitmap(category.local_icon);
                    if (bm != null)
                        categoryButton[c].setImageBitmap(bm);
                }

                // Set the category selection listener
                if (from_game && category.hide_after_game){
                    // In game mode this branch is reached only by categories marked
                    // hide_after_game, which here means the badge. Its button stays hidden, so
                    // this listener runs through performClick from didClickPart and closes the
                    // picker.
                    categoryButton[c].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            didntClickPart();
                        }
                    });
                }else{
                    categoryButton[c].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(TAG, "CLICKED: " + category.feature_type);
                            List<Asset> temp_assets = hashedAssets.get(category.feature_type);

                            // The return value tells whether this tap opened the picker (true) or
                            // closed it (false).
                            boolean is_selected = togglePickerViewVisibility(v);
                            if (is_selected) {
                                if (category.is_filter) {
                                    // Filter categories list the filters and leave the renderer's
                                    // layer order alone.
                                    populatePartPicker(filters, categoryIndex, true);
                                } else {
                                    populatePartPicker(temp_assets, categoryIndex, false);
                                    // Raises this category's layer, and the render request shows
                                    // the new order.
                                    renderer.bringPieceToFront(categoryIndex);
                                    glEditorView.requestRender();
                                }
                            }

                            if (!categoryButton[categoryIndex].isSelected()){
                                categoryButton[categoryIndex].setSelected(is_selected);
                                switch (categoryIndex){
                                    case 0:
                                        categoryButton[1].setSelected(false);
                                        categoryButton[2].setSelected(false);
                                        categoryButton[3].setSelected(false);
                                        break;
                                    case 1:
                                        categoryButton[0].setSelected(false);
                                        categoryButton[2].setSelected(false);
                                        categoryButton[3].setSelected(false);
                                        break;
                                    case 2:
                                        categoryButton[0].setSelected(false);
                                        categoryButton[1].setSelected(false);
                                        categoryButton[3].setSelected(false);
                                        break;
                                    case 3:
                                        categoryButton[0].setSelected(false);
                                        categoryButton[1].setSelected(false);
                                        categoryButton[2].setSelected(false);
                                        break;
                                }
                            }

                        }
                    });
                }

                c++;
            }
        }


        // Timer tasks run on a background thread, so the click and render request are posted to
        // the UI thread.
        TimerTask runFirstCategory = new TimerTask() {
            @Override
            public void run() {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the first category's picker as if the user had tapped it.
                        categoryButton[0].performClick();
                        glEditorView.requestRender();
                    }
                });

            }
        };

        timer = new Timer();
        timer.schedule(runFirstCategory, 500);

    }



    @Override
    public void onPause() {
        super.onPause();
        // Pauses the GL thread; onResume restarts it.
        glEditorView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView starts a new timer.
        timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // glEditorView is null until onCreateView has run.
        if (glEditorView != null) {
            glEditorView.onResume();
            glEditorView.requestRender();
        }
    }


    /**
     * Rebuilds the picker with one button per entry plus a final "none" button, so there are size
     * + 1 buttons and "none" has index size. It then scrolls to the selected one. For example,
     * index 3 with 80 px buttons and an 8 px gap scrolls to 264 px; this ignores the larger first
     * margin.
     */
    protected void populatePartPicker(List<?> partsList, final int categoryIndex, boolean is_filter) {

        int i = 0;

        // Clearing the list keeps deselectAllPickerButtons to the buttons now on screen.
        buttons.clear();
        pickerLayout.removeAllViews();

        if (partsList != null) {
            for (Object obj : partsList) {
                // A button is created already selected only when its position matches the
                // category's stored index.
                createPickerButton(obj, i, is_filter, i == selectedIndex[categoryIndex], categoryIndex);
                i++;
            }
        }

        // Create an extra button at the end to remove the current asset
        createPickerNoneButton(i, is_filter, i == selectedIndex[categoryIndex], categoryIndex);


        // Try to scroll to the selected part
		final int BUTTON_SIDE = (int) getResources().getDimension(R.dimen.picker_button_side);
		final int BUTTON_INNER_MARGIN = (int) getResources().getDimension(R.dimen.picker_button_inner_margin);

        pickerView.scrollTo(selectedIndex[categoryIndex] * (BUTTON_SIDE + BUTTON_INNER_MARGIN),0);

    }

    /**
     * Builds one picker cell: a thumbnail with a transparent-backed button on top of it. A
     * configured object uses its resource id, and any other object loads local_thumbnail from app
     * storage. A tap records the index i for the category and reloads the part or the filter.
     */
    protected void createPickerButton(final Object obj_to_load, final int i, final boolean isFilter, boolean isSelected, final int categoryIndex) {

        Bitmap img_button = null;
        int img_hardcoded = 0;
        if (obj_to_load instanceof Asset) {
            Asset object = (Asset) obj_to_load;
            if (object.is_hardcoded){
                img_hardcoded = object.hardcoded_thumbnail;
            }else{
                img_button = loadLocalBitmap(object.local_thumbnail);
            }
        } else if (obj_to_load instanceof Filter) {
            Filter object  = (Filter) obj_to_load;
            if (object.is_hardcoded){
                img_hardcoded = object.harcoded_thumbnail_url;
            }else{
                img_button = loadLocalBitmap(object.local_thumbnail);
            }
        }

        // Create button for part
        final ImageButton currentButton = new ImageButton(getActivity());

        // Dimensionate button
		final int BUTTON_SIDE = (int) getResources().getDimension(R.dimen.picker_button_side);
		final int BUTTON_MARGIN = (int) getResources().getDimension(R.dimen.picker_button_margin);
		final int BUTTON_INNER_MARGIN = (int) getResources().getDimension(R.dimen.picker_button_inner_margin);
		final int THUMBNAIL_INNER_MARGIN = (int) getResources().getDimension(R.dimen.picker_thumbnail_inner_margin);

		// The first cell gets the large left margin and the others a small gap; top and bottom
		// margins are large.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BUTTON_SIDE, BUTTON_SIDE);

		// Set margins for the buttons
		if (i == 0) {
			// Set a big left margin for the first button
			params.leftMargin = BUTTON_MARGIN;
		} else {
			// Set small margin between buttons.
			params.leftMargin = BUTTON_INNER_MARGIN;
		}
		params.rightMargin = BUTTON_INNER_MARGIN;

		params.bottomMargin = BUTTON_MARGIN;
		params.topMargin = BUTTON_MARGIN;

        // The thumbnail is added first and the button after it, so the button is drawn on top and
        // takes the taps.
        final FrameLayout buttonLayout = new FrameLayout(getActivity());

        // Set background
        currentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_picker_button));

        // Set selected status
        currentButton.setSelected(isSelected);

        // Set behaviour
        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one picker button stays selected at a time.
                deselectAllPickerButtons();
                v.setSelected(true);
                // The index is stored before the reload, and the reload runs later on the GL
                // thread.
                selectedIndex[categoryIndex] = i;

                // queueEvent runs the reload on the GL thread, where the renderer's GL calls must
                // happen.
                glEditorView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (isFilter) {
                            renderer.reloadFilter();
                        } else {
                            renderer.reloadPart(categoryIndex);
                        }
                    }
                });

                glEditorView.requestRender();
            }
        });


        // Set thumbnail inside button
        FrameLayout.LayoutParams frameParamsThumbnail = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameParamsThumbnail.setMargins(THUMBNAIL_INNER_MARGIN, THUMBNAIL_INNER_MARGIN, THUMBNAIL_INNER_MARGIN, THUMBNAIL_INNER_MARGIN);

        final ImageView currentThumbnail = new ImageView(getActivity());

        if (img_button == null) {

            currentThumbnail.setImageResource(img_hardcoded);
        } else {

            currentThumbnail.setImageBitmap(img_button);
        }

        currentThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonLayout.addView(currentThumbnail, frameParamsThumbnail);

        // Add button to the linear layout
        FrameLayout.LayoutParams frameParamsButton = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonLayout.addView(currentButton, frameParamsButton);
        buttons.add(currentButton);

        pickerLayout.addView(buttonLayout, params);

    }

    /**
     * Builds the trailing "none" cell at index i, the list size. Choosing it stores an index past
     * the list's end, so getCurrentAsset or getCurrentFilter returns null for that category and
     * the renderer reloads with nothing.
     */
    protected void createPickerNoneButton(final int i, final boolean isFilter, boolean isSelected, final int categoryIndex) {

        // Create button for part
        final ImageButton currentButton = new ImageButton(getActivity());

        // Dimensionate button
		final int BUTTON_SIDE = (int) getResources().getDimension(R.dimen.picker_button_side);
		final int BUTTON_MARGIN = (int) getResources().getDimension(R.dimen.picker_button_margin);
		final int BUTTON_INNER_MARGIN = (int) getResources().getDimension(R.dimen.picker_button_inner_margin);
		final int THUMBNAIL_INNER_MARGIN = (int) getResources().getDimension(R.dimen.picker_thumbnail_inner_margin);

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BUTTON_SIDE, BUTTON_SIDE);

		// Set margins for the buttons
		params.rightMargin = BUTTON_MARGIN;
		params.bottomMargin = BUTTON_MARGIN;
		params.topMargin = BUTTON_MARGIN;
		params.leftMargin = BUTTON_INNER_MARGIN;

        final FrameLayout buttonLayout = new FrameLayout(getActivity());

        // Set background
        currentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_picker_button));

        // Set selected status
        currentButton.setSelected(isSelected);

        // Set behaviour
        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deselectAllPickerButtons();
                v.setSelected(true);
                selectedIndex[categoryIndex] = i;

                glEditorView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (isFilter) {
                            renderer.reloadFilter();
                        } else {
                            renderer.reloadPart(categoryIndex);
                        }
                    }
                });

                glEditorView.requestRender();
            }
        });


        // Set thumbnail inside button
        FrameLayout.LayoutParams frameParamsThumbnail = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameParamsThumbnail.setMargins(THUMBNAIL_INNER_MARGIN, THUMBNAIL_INNER_MARGIN, THUMBNAIL_INNER_MARGIN, THUMBNAIL_INNER_MARGIN);

        final ImageView currentThumbnail = new ImageView(getActivity());

        // A fixed remove icon, centered without scaling, stands in for a thumbnail.
        currentThumbnail.setImageResource(R.drawable.edit_remove_icon);

        currentThumbnail.setScaleType(ImageView.ScaleType.CENTER);
        buttonLayout.addView(currentThumbnail, frameParamsThumbnail);

        // Add button to the linear layout
        FrameLayout.LayoutParams frameParamsButton = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonLayout.addView(currentButton, frameParamsButton);
        buttons.add(currentButton);

        pickerLayout.addView(buttonLayout, params);


    }

    /**
     * Every category button is cleared in both branches. A button that was already selected closes
     * the picker and returns false; any other button opens the picker, becomes the only selected
     * one and returns true.
     */
    private boolean togglePickerViewVisibility(View v) {
        if (v.isSelected()) {
            for (int i = 0; i < 4; i++) {
                categoryButton[i].setSelected(false);
            }
            pickerView.setVisibility(View.GONE);
            return false;
        } else {
            for (int i = 0; i < 4; i++) {
                categoryButton[i].setSelected(false);
            }
            pickerView.setVisibility(View.VISIBLE);
            v.setSelected(true);
            return true;
        }
    }

	private void deselectAllPickerButtons() {
		for (ImageButton b : buttons) {
			b.setSelected(false);
		}
	}


    /**
     * Reads a file from the app's private storage through openFileInput. A null or empty name, a
     * missing file or an I/O error gives null, and so does data that BitmapFactory cannot decode.
     */
    Bitmap loadLocalBitmap(String filename){

        Bitmap img_button = null;
        if (filename != null && filename.length() > 0){
            try {
                InputStream thumb_stream = getActivity().openFileInput(filename);
                img_button = BitmapFactory.decodeStream(thumb_stream);
                thumb_stream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return img_button;
    }

    /**
     * The argument is a category position, not a type. For example, with selectedIndex[1] = 2 and
     * three assets in that list, the third asset is returned; an index of 3 (the "none" button)
     * gives null. Filter categories and out-of-range positions also give null.
     */
    @Override
    public Asset getCurrentAsset(int category) {

        Asset returnValue = null;

        if (categories != null){
            if (category >= 0 && category < categories.size()){
                int index = selectedIndex[category];
                AssetCategory cat = categories.get(category);
                if (cat != null && !cat.is_filter){
                    List<Asset> temp_assets = hashedAssets.get(cat.feature_type);
                    if (temp_assets != null){
                        if (index >= 0 && index < temp_assets.size())
                        returnValue = temp_assets.get(index);

                        if (returnValue != null){
                            // Each call copies the category's always_on_back flag onto the
                            // returned asset.
                            returnValue.always_on_back = cat.always_on_back;
                            if (returnValue.is_head_inhole){
                                Log.i(TAG, "USE THE FACE!");
                            }
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Uses the first category marked is_filter, and its position i picks the stored index into
     * filters. The result is null when no filter category exists, when "none" is selected, or when
     * i falls outside the four slots.
     */
    @Override
    public Filter getCurrentFilter() {

        Filter currentFilter = null;
        AssetCategory currentFilterCategory = null;

        int i = 0;

        if (categories != null){
            for (AssetCategory category : categories){
                if (category.is_filter){
                    currentFilterCategory = category;
                    break;
                }
                i++;
            }

            if (currentFilterCategory != null){
                if (i >= 0 && i < categories.size() && i < 4){

                    int index = selectedIndex[i];
                    if (filters != null) {
                        if (index >= 0 && index < filters.size()) {
                            currentFilter = filters.get(index);
                        }
                    }
                }
            }
        }

        return currentFilter;
    }

    /**
     * Returns the first face CameraActivity detected. With no faces it returns a new face built
     * from fixed default values on each call.
     */
    @Override
    public CAFace getCurrentFace() {
        CAFace face;

        if (CameraActivity.faceCount() > 0){
            face = CameraActivity.getFace(0);
        }else{
            face = new CAFace();
            face.midPoint = new PointF();
            face.confidence = 0.3f;
            face.eyesDistance = 120.0f;
            face.midPoint.x = 240;
            face.midPoint.y = 150;
        }


        return face;
    }

    /**
     * Linear search that returns the first category with an equal feature_type, or null for a null
     * type or no match.
     */
    @Override
    public AssetCategory getCategoryWithType(String feature_type) {

        if (categories != null && feature_type != null){
            for (AssetCategory category: categories){
                if (category.feature_type != null && category.feature_type.equals(feature_type)){
                    return category;
                }
            }
        }

        return null;
    }

    /**
     * The renderer reports which texture was tapped, and texture slot i is matched by reference to
     * category button i. All buttons are cleared first, so performClick finds its button
     * unselected and opens the picker instead of closing it. A tap on no known texture closes the
     * picker.
     */
    @Override
    public void didClickPart(CATexture part) {
        pickerLayout.removeAllViews();
        for (int i = 0; i < 4; i++) {
            categoryButton[i].setSelected(false);
        }
        boolean foundIt = false;
        for (int i = 0; i < 4; i++) {
            if (part == renderer.texture[i]){
                foundIt = true;
                categoryButton[i].performClick();
            }
        }
        if (!foundIt)
            didntClickPart();
    }

    @Override
    public void didntClickPart() {
        // Hides and empties the picker, clears every category button, and redraws.
        pickerView.setVisibility(View.GONE);
        pickerLayout.removeAllViews();
        for (int i = 0; i < 4; i++) {
            categoryButton[i].setSelected(false);
        }
        glEditorView.requestRender();
    }

    /**
     * Fragment transactions and views must be handled on the UI thread, so the bitmap's handling
     * is posted there.
     */
    @Override
    public void OnTextureGenerated(final Bitmap bitmap) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Launch sharing fragment
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

				ShareFragment shareFragment = new ShareFragment();
				shareFragment.template = template;
				// The share screen receives the template, the bitmap and the object ids of the
				// chosen parts.
				shareFragment.asset_list = csvFromCurrentAssets();
                shareFragment.bitmap = bitmap;
				fragmentTransaction.replace(R.id.content_frame, shareFragment);
				fragmentTransaction.commit();

				// Log analytics
				Map<String, String> params = new HashMap<String, String>();
				params.put("source", "edit_screen");
				params.put("channel", channel.name);
				Analytics.track("Done editing", params);

                // Log analytics
                String channelName = "Unknown";
                // Falls back to "Unknown" when the template has no channel.
                if (template.channel != null){
                    channelName = template.channel.getAnalyticsName();
                }
                Map<String, Object> oparams = new HashMap<String, Object>();
                oparams.put("prop4", channelName + " Camera");
                oparams.put("prop5", channelName + " Camera");
                oparams.put("prop51", "Sharknado App Picture " + channelName + " Created" );
                oparams.put("prop52", "Sharknado App Picture Created" );
                oparams.put("eVar37", channelName);
                Analytics.trackAction(getActivity(), "Sharknado | " + channelName + " Camera | Home", oparams);

			}
		});
    }


    /**
     * Joins the object ids of the current parts in category order and skips categories with no
     * part. Filter categories always give no part here. For example, "a1", none, then "badge_0"
     * gives "a1,badge_0"; with no parts the result is an empty string.
     */
    public String csvFromCurrentAssets(){
        String returnValue = "";
        boolean isFirst = true;
        if (categories != null){
            for (int c = 0; c < categories.size(); c++){
                Asset asset = getCurrentAsset(c);
                if (asset != null){
                    if (!isFirst){
                        returnValue += ",";
                    }else{
                        isFirst = false;
                    }
                    returnValue += asset.objectId;
                }
            }
        }


        return returnValue;
    }

}
