/*
 * Shows one of three scrolling informational dialogs, chosen by the mode passed to the
 * constructor: 1 lists icon credits as tappable links, 0 opens a changelog dialog and passes its
 * text view to a background AboutTextTask, and any other value shows the privacy policy text. Each
 * branch builds a white 12sp TextView and wraps it in a ScrollView so long text stays inside the
 * dialog. Each branch then shows it through an AlertDialog.Builder bound to the stored activity.
 * Because run creates views and dialogs directly, it belongs on the activity's UI thread. The only
 * work moved off that thread is the changelog branch's AboutTextTask.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.AboutActivity;

/**
 * Holds no state beyond its two constructor arguments, so one instance can be run again to rebuild
 * and show the same dialog.
 */
public final class AboutDialogTask implements Runnable {
    /**
     * Selects the dialog built in run: 1 for credits, 0 for the changelog, anything else for the
     * privacy policy; being final, an instance always shows the same one.
     */
    public final int mode;
    /**
     * Serves as the Context for every view and dialog created in run and as the source of all
     * string resources, so run should execute while this activity is still showing.
     */
    public final AboutActivity activity;
    
    public AboutDialogTask(AboutActivity activity, int mode){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run(){
        // The default label sits between cases 1 and 0, but Java takes it only when no case equals
        // mode, so 0 still reaches the changelog branch while for example 2 or -1 gets the privacy
        // policy.
        switch(mode){
            case 1:
                // Credits view; it receives the HTML built from the entries below rather than
                // plain text.
                TextView iconLinks = new TextView(activity);
                // Each entry is "label|url"; the loop below splits at the first bar, so a label
                // must be non-empty and contain no bar, while any bar inside the URL part is kept
                // as part of the URL.
                final String[] links = new String[]{
                    "Stop - Freepik|https://www.flaticon.com/free-icons/stop",
                    "Lena Marsh|https://studio-one.example",
                    "Mobiletuxedo|https://mobiletuxedo.com",
                    "Font Awesome - Tom Hollis|https://fontawesome.io",
                    "Ivan Morrow|https://behance.net/artist1234",
                    "Pixel perfect|https://www.flaticon.com/authors/pixel-perfect",
                    "Roundicons|https://www.flaticon.com/authors/roundicons",
                    "Good Ware|https://www.flaticon.com/authors/good-ware",
                    "Trash - Freepik|https://www.flaticon.com/free-icons/trash",
                    "Copy - Freepik|https://www.flaticon.com/free-icons/copy",
                    "Plus - Freepik|https://www.flaticon.com/free-icons/plus",
                    "Cursor - Pixel perfect|https://www.flaticon.com/free-icons/cursor",
                    "Minus - Freepik|https://www.flaticon.com/free-icons/minus",
                    "PNG Egg|https://pngegg.com/en/png-pjpul",
                    "Mosaic - Freepik|https://www.flaticon.com/ru/free-icons/",
                    "Opacity - Freepik|https://www.flaticon.com/free-icons/opacity",
                    "UI - shin_icons|https://www.flaticon.com/free-icons/ui",
                    "Liquid - Freepik|https://www.flaticon.com/free-icons/liquid",
                    "Black and white - Ch.designer|https://www.flaticon.com/free-icons/black-and-white",
                    "Reset - KP Arts|https://www.flaticon.com/free-icons/reset",
                    "Correct - Octopocto|https://www.flaticon.com/free-icons/correct",
                    "Close - Pixel perfect|https://www.flaticon.com/free-icons/close",
                    "Flip|https://www.flaticon.com/free-icon/flip_4211752",
                    "Vibration - IconKanan|https://www.flaticon.com/free-icons/vibration",
                    "Rounded rectangle - Freepik|https://www.flaticon.com/free-icons/rounded-rectangle",
                    "Triangle - Roundicons Premium|https://www.flaticon.com/free-icons/triangle",
                    "Oval - Freepik|https://www.flaticon.com/free-icons/oval",
                    "Download - Roundicons Premium|https://www.flaticon.com/free-icons/download",
                    "Triangle - Freepik|https://www.flaticon.com/free-icons/triangle",
                    "Rectangle - Freepik|https://www.flaticon.com/free-icons/rectangle",
                    "Globe - Freepik|https://www.flaticon.com/free-icons/globe",
                    "Image Comics - Freepik|https://www.flaticon.com/free-icons/image-comics",
                    "Gallery - Ada Brook|https://www.flaticon.com/free-icons/gallery",
                    "Selection - Pixel perfect|https://www.flaticon.com/free-icons/selection",
                    "Graduation cap - Kai Linden|https://www.flaticon.com/free-icons/graduation-cap",
                    "Information - Dara Vell|https://www.flaticon.com/free-icons/information",
                    "Hand pointer - Dara Vell|https://www.flaticon.com/free-icons/hand-pointer",
                    "Menu - Freepik|https://www.flaticon.com/free-icons/menu",
                    "Keyboard - Milo Hart|https://www.flaticon.com/free-icons/keyboard",
                    "Font - Freepik|https://www.flaticon.com/free-icons/font",
                    "Info - Chanut|https://www.flaticon.com/free-icons/info", 
                    "Question - Freepik|https://www.flaticon.com/free-icons/question", 
                    "Stamp - Freepik|https://www.flaticon.com/free-icons/stamp", 
                    "Feather - Freepik|https://www.flaticon.com/free-icons/feather", 
                    "Alert - Freepik|https://www.flaticon.com/free-icons/alert", 
                    "GPU - yaicon|https://www.flaticon.com/free-icons/gpu", 
                    "Height - jonnyquill|https://www.flaticon.com/free-icons/height", 
                    "Swap - AB Design|https://www.flaticon.com/free-icons/swap", 
                    "Shopping bag - Tanah Basah|https://www.flaticon.com/free-icons/shopping-bag", 
                    "Hourglass - Those Icons|https://www.flaticon.com/free-icons/hourglass", 
                    "Close - Freepik|https://www.flaticon.com/free-icons/close", 
                    "Art - Google|https://www.flaticon.com/free-icons/art", 
                    "Save - Pixel perfect|https://www.flaticon.com/free-icons/save", 
                    "Lifebuoy - meaicon|https://www.flaticon.com/free-icons/lifebuoy", 
                    "Gallery - Pixel perfect|https://www.flaticon.com/free-icons/gallery", 
                    "Report - See Icons|https://www.flaticon.com/free-icons/report", 
                    "About us - Dara Vell|https://www.flaticon.com/free-icons/about-us", 
                    "Telephone - Pixel perfect|https://www.flaticon.com/free-icons/telephone", 
                    "Change - Freepik|https://www.flaticon.com/free-icons/change", 
                    "Transparent - meaicon|https://www.flaticon.com/free-icons/transparent", 
                    "Bundle - Rosa Vale|https://www.flaticon.com/free-icons/bundle", 
                    "Eye - Milo Hart|https://www.flaticon.com/free-icons/eye", 
                    "Pencil - Pixel perfect|https://www.flaticon.com/free-icons/pencil", 
                    "Import - Chanut|https://www.flaticon.com/free-icons/import", 
                    "Export - Chanut|https://www.flaticon.com/free-icons/export", 
                    "Eye - Google|https://www.flaticon.com/free-icons/eye", 
                    "Plus sign - Smashicons|https://www.flaticon.com/free-icons/plus-sign", 
                    "Up arrow - Creatype|https://www.flaticon.com/free-icons/up-arrow", 
                    "Edit tools - HideMaru|https://www.flaticon.com/free-icons/edit-tools", 
                    "Move - Owen Price|https://www.flaticon.com/free-icons/move", 
                    "Foursquare check in - Ivan Morrow|https://www.flaticon.com/free-icons/foursquare-check-in", 
                    "Delete - Google|https://www.flaticon.com/free-icons/delete", 
                    "Google Play - Pixel perfect|https://www.flaticon.com/free-icons/google-play", 
                    "Cleaning - Those Icons|https://www.flaticon.com/free-icons/cleaning", 
                    "History - FACH|https://www.flaticon.com/free-icons/history", 
                    "Spray - Freepik|https://www.flaticon.com/free-icons/spray", 
                    "UI - kawalanicon|https://www.flaticon.com/free-icons/ui", 
                    "Graphic design - kawalanicon|https://www.flaticon.com/free-icons/graphic-design", 
                    "All - Nate Cole|https://www.flaticon.com/free-icons/all", 
                    "Dashed - remy-ortiz|https://www.flaticon.com/free-icons/dashed", 
                    "Lasso tool - Vector Bazar|https://www.flaticon.com/free-icons/lasso-tool", 
                    "Saturation - Sami Noor|https://www.flaticon.com/free-icons/saturation", 
                    "Menu - brightstudio|https://www.flaticon.com/free-icons/menu",
                    "Hamburger - See Icons|https://www.flaticon.com/free-icons/hamburger",    
                    "Tap - Milo Hart|https://www.flaticon.com/free-icons/tap",    
                    "Screen rotate - Design View|https://www.flaticon.com/free-icons/screen-rotate", 
                    "Screen rotation lock - Pictogrammers|https://pictogrammers.com/library/mdi/icon/screen-rotation-lock/",    
                    "Logout - Pixel perfect|https://www.flaticon.com/free-icons/logout",
                    "Star - Freepik|https://www.flaticon.com/free-icons/star",
                    "Navigation - Roundicons Premium|https://www.flaticon.com/free-icons/navigation",
                    "Share link - bsd|https://www.flaticon.com/free-icons/share-link",
                    "Corner - Freepik|https://www.flaticon.com/free-icons/corner",
                    "Duplicate - JonasPeterFell|https://www.flaticon.com/free-icons/duplicate",
                    "Push pin - Us and Up|https://www.flaticon.com/free-icons/push-pin", 
                    "Home - IcoGhost|https://www.flaticon.com/free-icons/home", 
                    "Discord - Freepik|https://www.flaticon.com/free-icons/discord",
                    "Instagram logo - Freepik|https://www.flaticon.com/free-icons/instagram-logo",
                    "TikTok - Freepik|https://www.flaticon.com/free-icons/tik-tok",
                    "Youtube - Freepik|https://www.flaticon.com/free-icons/youtube",
                    "Percentage - meaicon|https://www.flaticon.com/free-icons/percentage",
                    "Play - Freepik|https://www.flaticon.com/free-icons/play",
                    "Stop button - Pixel perfect|https://www.flaticon.com/free-icons/stop-button",
                    "Start button - Icon Mela|https://www.flaticon.com/free-icons/start-button",
                    "Gears - Freepik|https://www.flaticon.com/free-icons/gears",
                    "Fast forward - nawicon|https://www.flaticon.com/free-icons/fast-forward",
                    "Eye password - jonnyquill|https://www.flaticon.com/free-icons/eye-password",
                    "Open source - SeyfDesigner|https://www.flaticon.com/free-icons/open-source",
                    "Floppy disk - PIXARTIST|https://www.flaticon.com/free-icons/floppy-disk",
                    "Picture - Pixel perfect|https://www.flaticon.com/free-icons/picture",
                    "About - Eli Ward|https://www.flaticon.com/free-icons/about",
                    "Hands and gestures - Freepik|https://www.flaticon.com/free-icons/hands-and-gestures",
                    "Crosshair - Arkinasi|https://www.flaticon.com/free-icons/crosshair",
                    "Share - Pixel perfect|https://www.flaticon.com/free-icons/share",
                    "Angle - NX Icon|https://www.flaticon.com/free-icons/angle",
                    "Movement - meaicon|https://www.flaticon.com/free-icons/movement"
                };
                // Header rendered above the list; the extra break appended right after it leaves
                // one blank line before the first credit.
                final String header = "Third-party icon sources:<br/>";
                StringBuilder sb = new StringBuilder();
                sb.append(header);
                sb.append("<br/>");
                // Builds one anchor line per entry in array order, so the dialog lists credits
                // exactly in the order they are written above.
                for(int i = 0; i < links.length; i++){
                    // Index of the first bar, or -1 when the entry has none.
                    int split = links[i].indexOf('|');
                    if(split > 0){
                        sb.append("<a href=\"");
                        // Everything after the first bar becomes the href attribute value.
                        sb.append(links[i].substring(split + 1));
                        sb.append("\">");
                        sb.append(links[i].substring(0, split));
                        sb.append("</a><br/>");
                    }
                }
                // Html.fromHtml turns each anchor into a URL span and each br into a line break,
                // so the view shows one linked credit per line.
                iconLinks.setText(Html.fromHtml(sb.toString()));
                iconLinks.setLinksClickable(true);
                iconLinks.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
                iconLinks.setTextSize(12);
                iconLinks.setTextColor(Color.WHITE);
                // Without this movement method the URL spans would render but taps on them would
                // not open their links; it routes touches on a span to that span's link.
                iconLinks.setMovementMethod(LinkMovementMethod.getInstance());
                iconLinks.setScrollContainer(true);
                // The list is long, so the ScrollView lets it scroll inside the dialog instead of
                // the dialog growing past the screen.
                ScrollView scroller = new ScrollView(activity);
                scroller.addView(iconLinks);
                // The OK button has no listener; an AlertDialog dismisses itself when one of its
                // buttons is tapped, so null is enough to close it.
                new AlertDialog.Builder(activity)
                .setView(scroller)
                .setTitle(R.string.copyright_note)
                .setPositiveButton("OK", null)
                .create()
                .show();
            break;
            // Reached for every mode except 0 and 1; shows the privacy policy as plain text with
            // the same padding, size and color as the credits dialog.
            default:
                TextView txt = new TextView(activity);
                // getString returns the resource as a plain String, so any styling spans in the
                // resource are not carried over.
                txt.setText(activity.getString(R.string.privacyPolicyText));
                txt.setLinksClickable(true);
                txt.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
                txt.setTextSize(12);
                txt.setTextColor(Color.WHITE);
                txt.setScrollContainer(true);
                // The ScrollView keeps a long policy text readable within the dialog's height.
                ScrollView scrlView = new ScrollView(activity);
                scrlView.addView(txt);
                new AlertDialog.Builder(activity)
                    .setView(scrlView)
                    .setTitle(R.string.privacyPolicy)
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
            break;
            // Changelog: the dialog is shown first with the loading placeholder, then a new thread
            // runs AboutTextTask with this TextView and mode 0, so the dialog appears at once
            // instead of waiting for that task.
            case 0:
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                ScrollView sc = new ScrollView(activity);
                // Here the padding goes on the ScrollView rather than on the TextView as in the
                // other branches, giving a similar inset around the text.
                sc.setPadding(Utils.dp(10),Utils.dp(10),Utils.dp(10),Utils.dp(10));
                TextView t = new TextView(activity);
                t.setTextColor(Color.WHITE);
                t.setText(R.string.loading_);
                t.setTextSize(12);
                t.setScrollContainer(true);
                sc.addView(t);
                b.setView(sc);
                b.setTitle(R.string.changelog);
                // show() both creates and displays the dialog; unlike the other two branches no OK
                // button is added here.
                b.show();
                // Started only after show(), so the placeholder is already on screen; the Thread
                // object is not kept, so nothing here can stop or join it.
                new Thread(new AboutTextTask(activity, t, 0)).start();
        }
    }
}
