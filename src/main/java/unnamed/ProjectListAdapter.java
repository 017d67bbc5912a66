/*
 * Adapts a list of ProjectVersions entries for either a GridView or a list, building every cell in
 * code. When the host's galleryEnabled flag is on, positions 0 and 1 are two fixed action cells
 * (create new project, open from gallery) and every project index is shifted down by 2. Project
 * cells reuse a recycled view only if its children are found under fixed numeric ids; otherwise
 * the whole cell is rebuilt. The adapter also opens the clear-history confirmation dialog, and
 * starts duplicate and rename jobs on new threads behind a JobDialog.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.Date;

public final class ProjectListAdapter extends BaseAdapter{
    public final ProjectListFragment host;
    /**
     * Raw list; getView casts each element to ProjectVersions, while getItem returns elements
     * unchanged.
     */
    public final ArrayList projects;
    public final Handler handler;

    /**
     * The list is kept by reference, so the adapter reads whatever the list holds at the moment
     * each method runs.
     */
    public ProjectListAdapter(ProjectListFragment host, final ArrayList projects, final Handler handler){
        this.host = host;
        this.projects = projects;
        this.handler = handler;
    }

    /**
     * Builds one of the two fixed action cells from a drawable and two string resources. Inside a
     * GridView the cell is a vertical column with a 40dp icon centred over a translucent tile,
     * then a centred title and a smaller hint. Elsewhere it is a horizontal row with a 90dp tile
     * holding a 30dp icon, followed by the two text lines.
     */
    public static LinearLayout createItemView(Context context, ViewGroup parent, int drawableResId, int textResId1, int textResId2){
        
        if(parent instanceof GridView){

            RoundedImageView rectangle = new RoundedImageView(context);

            // An alpha of 50 out of 255 gives a white tile at about 20% opacity behind the icon.
            rectangle.setBackgroundColor(Color.argb(50, 255, 255, 255));

            ImageView imageView = new RoundedImageView(context);
            imageView.setImageResource(drawableResId);

            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.addView(rectangle);
            frameLayout.addView(imageView, new FrameLayout.LayoutParams(Utils.dp(40), Utils.dp(40), Gravity.CENTER));

            TextView textView1 = new TextView(context);
            textView1.setTextColor(MainMenuDialog.textColor);
            textView1.setTextSize(MainMenuDialog.mediumTextSize);
            textView1.setPadding(Utils.dp(5), Utils.dp(4), Utils.dp(5), 0);
            textView1.setGravity(Gravity.CENTER);
            textView1.setText(textResId1);

            TextView textView2 = new TextView(context);
            textView2.setText(textResId2);
            textView2.setTextColor(MainMenuDialog.iconColor);
            textView2.setTextSize(MainMenuDialog.smallTextSize);
            textView2.setGravity(Gravity.CENTER);
            textView2.setPadding(Utils.dp(5), 0, Utils.dp(5), Utils.dp(4));


            LinearLayout linLay = new LinearLayout(context);
            linLay.setPadding(Utils.dp(4), Utils.dp(4), Utils.dp(4), Utils.dp(10));
            linLay.setOrientation(LinearLayout.VERTICAL);
            linLay.setGravity(Gravity.CENTER);

            linLay.addView(frameLayout);
            linLay.addView(textView1);
            linLay.addView(textView2);
            return linLay;
        }else{

            RoundedImageView rectangle = new RoundedImageView(context);
            rectangle.setBackgroundColor(Color.argb(50, 255, 255, 255));

            ImageView imageView = new RoundedImageView(context);
            imageView.setImageResource(drawableResId);

            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.addView(rectangle);
            frameLayout.addView(imageView, new FrameLayout.LayoutParams(Utils.dp(30), Utils.dp(30), Gravity.CENTER));


            TextView textView1 = new TextView(context);
            textView1.setText(textResId1);
            textView1.setPadding(Utils.dp(10), Utils.dp(5), 0, 0);
            textView1.setTextColor(MainMenuDialog.textColor);
            textView1.setTextSize(MainMenuDialog.mediumTextSize);

            TextView textView2 = new TextView(context);
            textView2.setText(textResId2);
            textView2.setTextColor(MainMenuDialog.iconColor);
            textView2.setTextSize(MainMenuDialog.smallTextSize);
            textView2.setPadding(Utils.dp(10), 0, 0, Utils.dp(5));


            LinearLayout linLay0 = new LinearLayout(context);
            linLay0.setOrientation(LinearLayout.VERTICAL);

            linLay0.addView(textView1);
            linLay0.addView(textView2);

            LinearLayout linLay = new LinearLayout(context);
            linLay.setOrientation(LinearLayout.HORIZONTAL);
            linLay.setGravity(Gravity.CENTER);

            // Weight 0 keeps the tile at a fixed 90dp. The text column gets weight 1, so it takes
            // all width left in the row.
            linLay.addView(frameLayout, new LinearLayout.LayoutParams(Utils.dp(90), Utils.dp(90), 0));
            linLay.addView(linLay0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            return linLay;
        }
    }

    /**
     * Rebuilds the badge row for one project from scratch, so a recycled container never keeps
     * badges from the project it showed before. There is only one badge kind. When the id stored
     * under LastOpenedProjectId equals project.getId(), a pill in the accent colour at alpha 120
     * is added. When no badge applies, the container is set to GONE so it takes no space in the
     * cell.
     */
    public static void updateLastOpenedBadge(Context context, LinearLayout badgesContainer, Project project){

        badgesContainer.removeAllViews();
        badgesContainer.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        badgesContainer.setClipToPadding(false);

        ArrayList<IntValue> badges = new ArrayList<IntValue>();

        SharedPreferences prefs = AppSettings.prefs;
        final String LAST_OPENED_PROJECT_ID;
        // Missing preferences are logged and treated like an empty stored id, which shows no badge
        // instead of failing.
        if(prefs == null){
            MenuUtils.logError("prefs is NULL, can't load. Initialize Data first.");
            LAST_OPENED_PROJECT_ID = "";
        }else{
            LAST_OPENED_PROJECT_ID = prefs.getString("LastOpenedProjectId", "");
        }

        // The length check keeps an empty stored id from ever marking a project.
        if(LAST_OPENED_PROJECT_ID != null && LAST_OPENED_PROJECT_ID.length() > 0 && LAST_OPENED_PROJECT_ID.equals(project.getId())){
            int accentColor = MainMenuDialog.accentColor;
            badges.add(new IntValue(Color.argb(120,
                    Color.red(accentColor),
                    Color.green(accentColor),
                    Color.blue(accentColor))));
        }


        // Hiding here also clears a container that a recycled cell had left visible for another
        // project.
        if(badges.size() == 0){
            badgesContainer.setVisibility(View.GONE);
            return;
        }
        badgesContainer.setVisibility(View.VISIBLE);


        for(int q = 0; q < badges.size(); q++){

            IntValue ii = badges.get(q);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only badges before the last get a 4dp right margin. With two badges, the first has
            // 4dp and the second 0.
            llp.setMargins(0, Utils.dp(1), ((q < badges.size() - 1) ? Utils.dp(4) : 0), 0);

            LinearLayout badge = new LinearLayout(context);
            badge.setOrientation(LinearLayout.HORIZONTAL);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(Utils.dp(6), Utils.dp(2), Utils.dp(6), Utils.dp(2));
            badge.setMinimumHeight(Utils.dp(18));
            badge.setClipToPadding(false);

            int textLeft = Utils.dp(15);

            int textRight = Utils.dp(12);

            // Each badge gets its own drawable, so colours of different badges do not affect each
            // other.
            final GradientDrawable backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setColor(ii.value);
            backgroundDrawable.setCornerRadius(Utils.dp(18));
            badge.setBackgroundDrawable(backgroundDrawable);

            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.ic_open_256);
            // Both branches tint the icon white; the single-argument setColorFilter(int) is only
            // called on API 8 and above.
            if(Build.VERSION.SDK_INT >= 8){
                icon.setColorFilter(Color.WHITE);
            }else{
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
            LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(Utils.dp(10), Utils.dp(10));
            ulp.setMargins(0, 0, Utils.dp(3), 0);
            badge.addView(icon, ulp);

            TextView label = new TextView(context);
            label.setSingleLine(true);
            // A marquee only scrolls while the TextView is selected, hence setSelected(true). A
            // repeat limit of -1 makes it loop without end.
            label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            label.setMarqueeRepeatLimit(-1);
            label.setHorizontallyScrolling(true);
            label.setSelected(true);

            label.setTextColor(Color.WHITE);
            label.setTextSize(MainMenuDialog.smallTextSize);
            label.setText(R.string.last_opened_project);


            badge.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Posted to the badge's message queue, so it runs later on the UI thread, after this
            // method has added the badge to the container. It receives the container, the 15dp and
            // 12dp text margins and the label.
            final MaxWidthUpdater maxWidthUpdater = new MaxWidthUpdater(badgesContainer, context, textLeft, textRight, label);
            badge.post(maxWidthUpdater);

            badgesContainer.addView(badge, llp);
        }
    }


    /**
     * Uses the newest version when no project is passed, and does nothing if there is none. It
     * measures the undo history, fills the %NAME%, %SIZE% and %PERCENT% placeholders of the
     * confirmation text, and shows a dialog. The positive button hands the view, the versions and
     * the project argument as passed (not the fallback) to ProjectDialogClickListener. The
     * negative button has no listener.
     */
    public final void confirmClearHistory(
            final View view,
            final ProjectVersions projectVersions,
            final Project project){

        final Context context = view.getContext();

        Project p = project;
        if(p == null){
            p = projectVersions.getNewestVersion();
        }
        if(p == null){
            return;
        }

        try{

            final long sizeOfHistory = Project.calculateUndoSpaceUsage(p);
            // Multiplying by 100 before dividing keeps precision, and the cast truncates toward
            // zero. For example, 3,000,000 history bytes in a 12,000,000-byte file gives
            // 300,000,000 / 12,000,000 = 25.
            int percent = (int) ((sizeOfHistory * 100) / p.fileSize);

            String msg = context.getString(R.string.clear_project_history_confirmation_text)
                    .replace("%NAME%", p.getName2())
                    .replace("%SIZE%", Utils.formatSize(sizeOfHistory))
                    .replace("%PERCENT%", "" + percent + "%");

            StyledDialog dialog = new StyledDialog(view.getContext());
            dialog.setPositiveButton(
                    context.getString(R.string.clear_project_history_confirmation_confirm),
                    R.drawable.ic_wipe,
                    new ProjectDialogClickListener(this,
                            view,
                            projectVersions,
                            project));
            // Alpha 60 with a reddish tint marks the confirm button as destructive.
            dialog.setPositiveButtonColor(Color.argb(60, 255, 100, 100));
            dialog.setNegativeButton(
                    context.getString(R.string.clear_project_history_confirmation_reject),
                    R.drawable.ic_cancel,
                    null);
            dialog.setTitleRes(R.string.clear_project_history);
            dialog.setMessage(msg);
            dialog.setIcon(R.drawable.ic_wipe);
            dialog.show();

        }catch(Exception | OutOfMemoryError e){
            Logger.error(e);
            Logger.showMessage(R.string.error, context);
        }
    }

    /**
     * Uses the same fallback as confirmClearHistory: the newest version is used when no project is
     * given, and the method returns silently if none exists. The JobDialog is shown before the
     * thread starts and is handed to ProjectActionTask together with the resolved project and
     * action code 1.
     */
    public final void duplicateProject(View view, ProjectVersions projectVersions, Project project){
        Context context = view.getContext();

        Project p = project;
        if(p == null){
            p = projectVersions.getNewestVersion();
        }
        if(p == null){
            return;
        }

        final JobDialog dialog = new JobDialog(R.string.duplicate, context);
        dialog.show();
        new Thread(new ProjectActionTask(this, dialog, p, context, 1)).start();
    }

    /**
     * Null or empty names are ignored without any message. Unlike the other actions, the project
     * is used exactly as given, with no fallback to the newest version.
     */
    public final void renameProject(View view, Project project, String newName){
        if(newName == null || newName.length() == 0){
            return;
        }
        Context context = view.getContext();

        JobDialog dialog = new JobDialog(R.string.rename_project, context);
        dialog.show();
        // The rename work runs off the UI thread; the dialog already on screen is passed to the
        // task.
        new Thread(new RenameProjectTask(this, dialog, project, context, newName)).start();
    }

    @Override
    public final int getCount(){
        // With the gallery flag on, 3 projects produce 5 cells: the two action cells plus the
        // projects.
        return projects.size() + ((host.galleryEnabled) ? 2 : 0);
    }

    @Override
    public final Object getItem(int index){
        // Action cells have no backing item and return null. With the flag on, index 2 maps to
        // projects.get(0).
        if(host.galleryEnabled && index < 2){
            return null;
        }
        return projects.get(index - ((host.galleryEnabled) ? 2 : 0));
    }

    @Override
    public final long getItemId(int index){
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public final View getView(int index, View inputView, ViewGroup parent){
        Context context = parent.getContext();

        View returnView = inputView;
        try{

            if(host.galleryEnabled && index == 0){

                LinearLayout ll = createItemView(context,
                        parent,
                        R.drawable.ic_add,
                        R.string.create_new_project,
                        R.string.create_new_project_help);
                // The dispatcher gets the position so its click can tell the two action cells
                // apart.
                ll.setOnClickListener(new ClickDispatcher(this, 0));
                return ll;

            }else if(host.galleryEnabled && index == 1){

                LinearLayout ll = createItemView(context,
                        parent,
                        R.drawable.ic_gallery_256,
                        R.string.open_from_gallery,
                        R.string.open_from_gallery_help);
                ll.setOnClickListener(new ClickDispatcher(this, 1));
                return ll;

            }else{
                ProjectVersions projectVersions = (ProjectVersions) projects.get(index - ((host.galleryEnabled ? 2 : 0)));
                Project project = projectVersions.getNewestVersion();

                ImageView imagePreview;
                TextView textViewName;
                TextView textViewHint;
                LinearLayout badgesContainer;
                // a recycled view is reused only if all child views are found by their fixed ids
                if(parent instanceof GridView){

                    // A null inputView makes findViewById throw a NullPointerException, which
                    // lands in the catch just like a missing id. So the first use of a slot and a
                    // mismatched recycled view both take the build path.
                    try{
                        imagePreview = (ImageView) inputView.findViewById(6678);
                        if(imagePreview == null){
                            throw new IllegalStateException("imagePreview is null");
                        }
                        textViewName = (TextView) inputView.findViewById(6677);
                        if(textViewName == null){
                            throw new IllegalStateException("textViewName is null");
                        }
                        textViewHint = (TextView) inputView.findViewById(6679);
                        if(textViewHint == null){
                            throw new IllegalStateException("textViewHint is null");
                        }
                        badgesContainer = (LinearLayout) inputView.findViewById(6680);
                        if(badgesContainer == null){
                            throw new IllegalStateException("badgesContainer is null");
                        }

                    }catch(Exception | AssertionError e){

                        // The grid cell is one vertical column: preview on top, then the name, the
                        // badge row and the hint.
                        imagePreview = new RoundedImageView(context);
                        imagePreview.setId(6678);

                        LinearLayout.LayoutParams resIPLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
                        resIPLP.setMargins(0, 0, 0, Utils.dp(4));
                        imagePreview.setLayoutParams(resIPLP);


                        textViewName = new TextView(context);
                        textViewName.setId(6677);
                        // A single line with an END ellipsis keeps long names from changing the
                        // cell height in the grid.
                        textViewName.setSingleLine(true);
                        textViewName.setEllipsize(TextUtils.TruncateAt.END);
                        textViewName.setTextColor(MainMenuDialog.textColor);
                        textViewName.setTextSize(MainMenuDialog.mediumTextSize);

                        badgesContainer = new LinearLayout(context);
                        badgesContainer.setId(6680);
                        badgesContainer.setOrientation(LinearLayout.HORIZONTAL);
                        badgesContainer.setPadding(0, Utils.dp(3), 0, Utils.dp(3));
                        badgesContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        textViewHint = new TextView(context);
                        textViewHint.setId(6679);
                        textViewHint.setTextColor(MainMenuDialog.iconColor);
                        textViewHint.setTextSize(MainMenuDialog.smallTextSize);

                        LinearLayout resVNG = new LinearLayout(context);
                        resVNG.setPadding(Utils.dp(4), Utils.dp(4), Utils.dp(4), Utils.dp(10));
                        resVNG.setOrientation(LinearLayout.VERTICAL);
                        resVNG.addView(imagePreview);
                        resVNG.addView(textViewName);
                        resVNG.addView(badgesContainer);
                        resVNG.addView(textViewHint);

                        returnView = resVNG;
                    }

                }else{

                    // List cells must also contain the root column (6685) and the expanded area
                    // (6688) before they are reused.
                    try{
                        imagePreview = (ImageView) inputView.findViewById(6678);
                        if(imagePreview == null){
                            throw new IllegalStateException("imagePreview is null");
                        }
                        textViewName = (TextView) inputView.findViewById(6677);
                        if(textViewName == null){
                            throw new IllegalStateException("textViewName is null");
                        }
                        textViewHint = (TextView) inputView.findViewById(6679);
                        if(textViewHint == null){
                            throw new IllegalStateException("textViewHint is null");
                        }
                        badgesContainer = (LinearLayout) inputView.findViewById(6680);
                        if(badgesContainer == null){
                            throw new IllegalStateException("badgesContainer is null");
                        }
                        LinearLayout vg = (LinearLayout) inputView.findViewById(6685);
                        if(vg == null){
                            throw new IllegalStateException("verticalForAll is null");
                        }
                        LinearLayout ghg = (LinearLayout) inputView.findViewById(6688);
                        if(ghg == null){
                            throw new IllegalStateException("verticalForExpanded is null");
                        }
                        // The expanded area is emptied so views added for the previously shown
                        // project do not carry over.
                        ghg.removeAllViews();
                        // The cell root found by id 6685 becomes the returned view instead of
                        // inputView itself.
                        returnView = vg;
                    }catch(Exception | AssertionError e){

                        // The list cell is a root column (6685) holding a row with a 90dp
                        // centre-cropped preview beside the text column. Below that row sits the
                        // expanded area (6688), inset 80dp on the left.
                        imagePreview = new ImageView(context);
                        imagePreview.setId(6678);
                        imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        LinearLayout.LayoutParams resIPLP = new LinearLayout.LayoutParams(Utils.dp(90), Utils.dp(90), 0f);
                        resIPLP.setMargins(Utils.dp(0), Utils.dp(0), Utils.dp(10), Utils.dp(0));
                        imagePreview.setLayoutParams(resIPLP);


                        textViewName = new TextView(context);
                        textViewName.setId(6677);
                        textViewName.setPadding(0, 0, 0, 0);
                        textViewName.setTextColor(MainMenuDialog.textColor);
                        textViewName.setTextSize(MainMenuDialog.mediumTextSize);

                        badgesContainer = new LinearLayout(context);
                        badgesContainer.setId(6680);
                        badgesContainer.setOrientation(LinearLayout.HORIZONTAL);
                        badgesContainer.setPadding(0, Utils.dp(3), 0, Utils.dp(3));
                        badgesContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        textViewHint = new TextView(context);
                        textViewHint.setId(6679);
                        textViewHint.setTextColor(MainMenuDialog.iconColor);
                        textViewHint.setTextSize(MainMenuDialog.smallTextSize);

                        LinearLayout retVg0 = new LinearLayout(context);

                        // Weight 1 lets the text column fill the row width left after the 90dp
                        // preview and its 10dp margin.
                        LinearLayout.LayoutParams llpp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                        retVg0.setPadding(0, Utils.dp(5), 0, Utils.dp(5));
                        retVg0.setLayoutParams(llpp);
                        retVg0.setOrientation(LinearLayout.VERTICAL);
                        retVg0.addView(textViewName);
                        retVg0.addView(badgesContainer);
                        retVg0.addView(textViewHint);


                        LinearLayout retHg = new LinearLayout(context);
                        retHg.setOrientation(LinearLayout.HORIZONTAL);
                        retHg.setGravity(Gravity.CENTER);
                        retHg.addView(imagePreview);
                        retHg.addView(retVg0);

                        LinearLayout retVg1 = new LinearLayout(context);
                        retVg1.setId(6688);
                        retVg1.setOrientation(LinearLayout.VERTICAL);
                        retVg1.setPadding(Utils.dp(80), 0, Utils.dp(10), 0);

                        LinearLayout retVg = new LinearLayout(context);
                        retVg.setId(6685);
                        retVg.setOrientation(LinearLayout.VERTICAL);
                        retVg.addView(retHg);
                        retVg.addView(retVg1);

                        returnView = retVg;
                    }

                }

                // The preview is tagged with the project id and given the project's background
                // colour before BackgroundTask2 receives it on a new thread. A thread is started
                // on every getView call for a project cell, including calls for recycled views.
                imagePreview.setTag(project.getId());
                imagePreview.setBackgroundColor(project.getBgColor());
                new Thread(new BackgroundTask2(this, project, context, imagePreview)).start();

                textViewName.setText(project.getName2());

                updateLastOpenedBadge(context, badgesContainer, project);

                // The hint is built line by line and trimmed at the end, which drops the trailing
                // newline. In a list it begins with the file name (or UNSPECIFIED) and the
                // saved-time label. Both layouts then add the save date and a line like "WxH,
                // size".
                String name = "";
                if(!(parent instanceof GridView)){
                    name += ((project.file == null) ? "UNSPECIFIED\n" : project.file.getName() + "\n");
                    name += context.getString(R.string.saved_time);
                }
                name += AppSettings.dateTimeFormat.format(new Date(project.dateSaved));
                if(parent instanceof GridView){
                    name += "\n";
                }else{
                    name += "\n";
                }
                name += project.getCurrentPage().getWidth() + "x" + project.getCurrentPage().getHeight() + ", " + Utils.formatSize(project.fileSize) + "\n";
                // The action count appears only when there are actions, except that a grid in
                // debug mode shows it even at zero.
                if((project.getCurrentPage().actions.size() > 0) || (parent instanceof GridView && AppSettings.isDebug())){
                    name += project.getCurrentPage().actions.size() + context.getString(R.string.actions) + "\n";
                }
                if(!(parent instanceof GridView)){
                    // Versions are only counted in the list layout, and only when more than one
                    // exists.
                    if(projectVersions.versions.size() > 1){
                        name += projectVersions.versions.size() + context.getString(R.string.versions) + "\n";
                    }
                }
                // the list always shows the layer count, the grid only when relevant
                if(!(parent instanceof GridView) || project.getCurrentPage().getLayerCount() > 1 || AppSettings.isDebug()){
                    name += project.getCurrentPage().getLayerCount() + context.getString(R.string.layers) + "\n";
                }

                // Trimming also removes the newline left after the last line added.
                textViewHint.setText(name.trim());

                // The expanded area starts hidden in every list cell, whether the cell was rebuilt
                // or recycled.
                if(!(parent instanceof GridView)){
                    ((LinearLayout) returnView.findViewById(6688)).setVisibility(View.GONE);
                }

                return returnView;
            }
        }catch(Exception e){
            Logger.error(e);
            return new View(context);
        }
    }

    @Override
    public final boolean isEmpty(){
        // Always reports non-empty, so an AdapterView never switches to its empty view, even when
        // there are no projects and the gallery flag is off.
        return false;
    }
}
