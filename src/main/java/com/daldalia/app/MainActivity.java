/*
 * Builds the whole single-activity interface in code for an inventory and jobs app. shell()
 * creates a header bar, a scrolling body and a two-tab bottom bar once, and each screen method
 * (inventory(), jobs(), detail()) clears and refills them. The jobs and open fields decide which
 * screen is current, and onResume, the back button and the header buttons all branch on them.
 * Parts for a job are picked in a dialog whose selections live in pendingParts, fed by checkboxes,
 * barcode scans or manual entry. Activity-result launchers handle scanning, camera and gallery
 * photos, CSV import and document saving, with fields carrying the context each result needs.
 */
package com.daldalia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    static final int ACCENT_COLOR = 0xff007aff;
    static final int WARNING_COLOR = 0xffff9500;
    /**
     * These theme colors are static and not final because onCreate overwrites them from the
     * night-mode flag before shell() builds any view; every helper reads them when it creates a
     * view.
     */
    static int BACKGROUND_COLOR = 0xff000000;
    static int TEXT_COLOR = 0xfff5f5f7;
    static int MUTED_TEXT_COLOR = 0xff8e8e93;
    static int CARD = 0xff1c1c1e;
    Db db;
    /**
     * Created once in shell(); screens only clear and refill them, so they must exist before any
     * screen method runs.
     */
    LinearLayout body, bar, bottom;
    EditText search;
    ScrollView contentScroll;
    /**
     * Key for the visible screen, e.g. "Jobs", or a job number plus ":detail"; empty until the
     * first header() call.
     */
    String currentScreen = "";
    /**
     * Last vertical scroll offset per screen key, saved when leaving a screen and restored when
     * that key comes back.
     */
    Map<String,Integer> scrollPositions = new HashMap<>();
    /**
     * jobs picks the tab (true for Jobs, including job detail) and open is the job shown in
     * detail, null on list screens; onResume and onBackPressed branch on both.
     */
    boolean jobs; Job open;
    @Override public void onCreate(Bundle b) { super.onCreate(b);
        // Restores the capture URI and target job written by onSaveInstanceState, so a camera or
        // picker result that arrives after recreation still knows its file and job.
        if (b != null) { jobCaptureUri = b.getParcelable("jobCaptureUri"); photoJobId = b.getLong("photoJobId"); }
        // Night mode comes from the uiMode bits of the configuration; a dark system theme gives a
        // black background and near-white text.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        BACKGROUND_COLOR = dark ? 0xff000000 : 0xfff2f2f7;
        TEXT_COLOR = dark ? 0xfff5f5f7 : 0xff1c1c1e;
        MUTED_TEXT_COLOR = dark ? 0xff8e8e93 : 0xff636366;
        CARD = dark ? 0xff1c1c1e : 0xffffffff;
        db = new Db(this); search = new EditText(this);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("low_stock","Low stock",NotificationManager.IMPORTANCE_DEFAULT));
        // shell() has to run first, since inventory() fills the bar, body and bottom views that it
        // creates.
        shell(); inventory();
    }
    /**
     * Rebuilds the current list on every resume, e.g. after returning from the item editor, so
     * edits show up; a job in detail (open non-null) is left as it is.
     */
    @Override protected void onResume() { super.onResume(); if (body != null && open == null) { if (jobs) jobs(); else inventory(); } }
    /**
     * From job detail, back returns to the jobs list instead of leaving the activity.
     */
    @Override public void onBackPressed() { if (open != null) { open = null; jobs(); } else super.onBackPressed(); }
    /**
     * The root column stacks the header bar, a scroll view that takes all leftover height through
     * weight 1, and a 64dp tab bar.
     */
    void shell() { LinearLayout p = col();
        p.setBackgroundColor(BACKGROUND_COLOR);
        bar = col(); p.addView(bar); ScrollView scroll = new ScrollView(this);
        contentScroll = scroll; scroll.setFillViewport(true); body = col(); body.setPadding(dp(16),0,dp(16),dp(20)); scroll.addView(body); p.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        bottom = row(); bottom.setGravity(Gravity.CENTER); bottom.setBackgroundColor(CARD); p.addView(bottom, new LinearLayout.LayoutParams(MATCH_PARENT,dp(64)));
        setContentView(p); ScreenInsets.apply(p); }
    /**
     * Called at the start of every screen build, before body is cleared, so the outgoing screen's
     * scroll offset can still be read.
     */
    void header(String title, boolean back) {
        if (!currentScreen.isEmpty()) scrollPositions.put(currentScreen, contentScroll.getScrollY());
        currentScreen = title + (back ? ":detail" : "");
        // Uses 0 for a screen not seen before; the scroll is posted so it runs after the refilled
        // body has been laid out.
        int restoredY = scrollPositions.getOrDefault(currentScreen, 0);
        contentScroll.post(() -> contentScroll.scrollTo(0, restoredY));
        bar.removeAllViews();
        bar.setBackgroundColor(BACKGROUND_COLOR);
        bar.setPadding(dp(16),dp(4),dp(16),dp(8)); LinearLayout r = row();
        // The back arrow clears open and shows the jobs list, the same as onBackPressed.
        if (back) { Button b = iconButton("back", "Back" ); b.setOnClickListener(v -> { open = null; jobs(); });
            r.addView(b, new LinearLayout.LayoutParams(dp(44), dp(44))); }
        // Detail titles use 24sp; list titles use 32sp, or 28sp when the screen is narrower than
        // 360dp.
        TextView heading = tx(title, back ? 24 : (getResources().getConfiguration().screenWidthDp < 360 ? 28 : 32), true, TEXT_COLOR);
        heading.setMaxLines(2); r.addView(heading, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // The scan button shows only on the inventory screen; scanner(-1) makes the result become
        // the inventory search.
        if (!jobs) { Button scan = iconButton("scan","Scan barcode"); scan.setOnClickListener(v -> scanner(-1)); r.addView(scan, new LinearLayout.LayoutParams(dp(44), dp(44))); }
        // The second button exports the open job from job detail and opens the import/export menu
        // on inventory; the jobs list shows neither.
        if (!jobs || back) { Button more = iconButton(back ? "report" : "more", back ? "Parts used report" : "More actions"); more.setOnClickListener(v -> { if (open != null) jobExport(open); else exports(); }); r.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44))); }
        // The plus button does three things, depending on the screen: the parts picker on job
        // detail, the new-job dialog on the jobs list, and the editor for a fresh Item on
        // inventory.
        Button add = iconButton("plus", !back && jobs ? "New job" : "Add part"); add.setOnClickListener(v -> { if (open != null) assignParts(open); else if (jobs) newJob(); else edit(new Item()); });
        r.addView(add, new LinearLayout.LayoutParams(dp(44), dp(44))); bar.addView(r); }
    /**
     * Icon-only button: the empty text leaves only the top drawable, and the content description
     * gives screen readers a label.
     */
    Button iconButton(String icon, String description) { Button b = btn(""); b.setContentDescription(description); b.setCompoundDrawablesWithIntrinsicBounds(null, new NavigationIcon(this, icon, ACCENT_COLOR, 24), null, null); b.setPadding(dp(10), dp(10), dp(10), dp(10)); return b; }
    /**
     * Adds the box to body and makes it the current search field; callers attach their listener
     * afterwards, so setting the initial text fires no filter.
     */
    EditText searchField(String hint, String value) { EditText f=new EditText(this); f.setTextColor(TEXT_COLOR); f.setHintTextColor(MUTED_TEXT_COLOR); f.setHint(hint); f.setSingleLine(); f.setTextSize(16); f.setText(value); f.setPadding(dp(12),dp(8),dp(12),dp(8)); f.setBackground(round(CARD,10)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(44)); p.setMargins(0,dp(8),0,dp(12)); body.addView(f,p); search=f; return f; }
    /**
     * Rebuilds both tabs each time so the highlight follows jobs; the selected tab takes the
     * accent color and the other the muted color.
     */
    void tabs() { bottom.removeAllViews(); bottom.setVisibility(View.VISIBLE); String[] names={"Inventory","Jobs"}; String[] icons={"inventory","jobs"}; int selected = jobs ? 1 : 0;
        for(int i=0;i<names.length;i++){ int index=i; LinearLayout t=col(); t.setGravity(Gravity.CENTER); t.setContentDescription(names[i]); t.setSelected(i == selected); int color = i == selected ? ACCENT_COLOR : MUTED_TEXT_COLOR; ImageView icon=new ImageView(this); icon.setImageDrawable(new NavigationIcon(this, icons[i], color, 24)); t.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24))); TextView txt=tx(names[i],10,false,color); txt.setSingleLine(); txt.setGravity(Gravity.CENTER); txt.setPadding(0,dp(3),0,0); t.addView(txt); t.setOnClickListener(v-> { if(index==0) inventory(); else jobs(); }); bottom.addView(t,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); } }
    /**
     * The metrics count the whole inventory, read with an empty filter, while the list below uses
     * inventoryFilter; e.g. items of quantity 3 and 5, one of them low, give Parts 2, Units 8, Low
     * 1.
     */
    void inventory() { jobs=false; open=null; header("Vanentory Lite",false); tabs(); body.removeAllViews(); EditText f=searchField("Name, SKU, or barcode", inventoryFilter); List<Item>items=db.items(""); int units=0,low=0; for(Item i:items){units+=i.quantity; if(i.low())low++;}
        LinearLayout s=row(); s.addView(metric("Parts",items.size(),TEXT_COLOR),wt()); s.addView(metric("Units",units,TEXT_COLOR),wt()); s.addView(metric("Low",low,WARNING_COLOR),wt()); body.addView(s);
        Button menards=btn("Menards pricing"); menards.setOnClickListener(x->startActivity(new Intent(this,MenardsPricingActivity.class))); body.addView(menards);
        // inventoryList is kept in a field so fillInventory can refill just the list while the
        // user types, without rebuilding the header or the search box.
        inventoryList=group(); body.addView(inventoryList); fillInventory(); f.addTextChangedListener(new SimpleTextWatcher(t->{inventoryFilter=t; fillInventory();})); }
    /**
     * inventoryFilter survives screen rebuilds, so the search text reappears when the tab is shown
     * again; barcode scans also write into it.
     */
    LinearLayout inventoryList; String inventoryFilter="";
    String jobsFilter=""; String priceFilter="";
    long scheduleDate=System.currentTimeMillis();
    /**
     * Re-queries with the current filter each time and shows a placeholder when nothing matches.
     */
    void fillInventory(){ inventoryList.removeAllViews(); for(Item i:db.items(inventoryFilter))inventoryList.addView(itemRow(i)); if(inventoryList.getChildCount()==0)inventoryList.addView(tx("No matching inventory",16,false,MUTED_TEXT_COLOR)); }
    /**
     * A centered tile with the number in large bold text in the given color and the label muted
     * below it.
     */
    View metric(String n,int v,int c){ LinearLayout x=col(); x.setGravity(Gravity.CENTER); x.setPadding(0,dp(14),0,dp(20)); x.setBackgroundColor(Color.TRANSPARENT); x.addView(tx(""+v,27,true,c)); x.addView(tx(n,12,false,MUTED_TEXT_COLOR)); return x; }
    /**
     * The quantity and its LOW / IN STOCK tag take the warning color when the item reports low().
     */
    View itemRow(Item i) { LinearLayout x=col(); x.setPadding(dp(12),dp(10),dp(12),dp(10)); LinearLayout r=row(); ImageView thumb=thumbnail(i.photo,44); r.addView(thumb,new LinearLayout.LayoutParams(dp(44),dp(44))); LinearLayout y=col(); y.setPadding(dp(8),0,dp(4),0); y.addView(tx(i.name,16,true,TEXT_COLOR)); y.addView(tx(i.sku+" · "+i.location,12,false,MUTED_TEXT_COLOR)); r.addView(y,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); LinearLayout q=col(); q.setGravity(Gravity.RIGHT); q.addView(tx(""+i.quantity,19,true,i.low()?WARNING_COLOR:TEXT_COLOR)); q.addView(tx(i.low()?"LOW":"IN STOCK",10,true,i.low()?WARNING_COLOR:MUTED_TEXT_COLOR)); r.addView(q); x.addView(r);
        // Minus is disabled at 0 and plus at 999, so these buttons keep the quantity between them;
        // each tap rebuilds the full inventory screen so the metrics update too.
        LinearLayout d=row(); d.setGravity(Gravity.RIGHT); Button m=btn("−"),p=btn("+"); m.setContentDescription("Remove one "+i.name); p.setContentDescription("Add one "+i.name); d.setBackground(round(BACKGROUND_COLOR,8)); d.addView(m,new LinearLayout.LayoutParams(dp(44),dp(44))); d.addView(p,new LinearLayout.LayoutParams(dp(44),dp(44))); m.setEnabled(i.quantity>0); p.setEnabled(i.quantity<999); m.setOnClickListener(v->{db.adjust(i.id,-1); inventory();}); p.setOnClickListener(v->{db.adjust(i.id,1); inventory();});
        // Stock buttons sit beside the item only on wide screens with normal font scale.
        boolean inline=getResources().getConfiguration().screenWidthDp>=400&&getResources().getConfiguration().fontScale<=1.15f;
        // Otherwise the buttons go on their own right-aligned line under the item; tapping
        // anywhere else on the row opens the editor.
        if(inline)r.addView(d); else {LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(44)); lp.gravity=Gravity.RIGHT; x.addView(d,lp);} x.setOnClickListener(v->edit(i)); return x; }
    /**
     * A non-empty path is loaded as a file URI; a null or empty path shows the inventory icon
     * instead, and the outline clip gives rounded corners.
     */
    ImageView thumbnail(String path,int size){ ImageView v=new ImageView(this); v.setScaleType(ImageView.ScaleType.CENTER_CROP); v.setBackground(round(BACKGROUND_COLOR,8)); v.setClipToOutline(true); if(path!=null&&!path.isEmpty())v.setImageURI(Uri.fromFile(new File(path))); else v.setImageDrawable(new NavigationIcon(this,"inventory",ACCENT_COLOR,size)); return v; }
    /**
     * Same shape as inventory(): the filter survives rebuilds, and the list group goes to fillJobs
     * so only the list is refilled while typing.
     */
    void jobs() { jobs=true; open=null; header("Jobs",false); tabs(); body.removeAllViews(); EditText f=searchField("Search jobs", jobsFilter); f.setContentDescription("Search jobs");
        LinearLayout g=group(); body.addView(g); fillJobs(g,jobsFilter); f.addTextChangedListener(new SimpleTextWatcher(t->{jobsFilter=t;fillJobs(g,t);})); }
    /**
     * A job matches when the lowercased join of customer, number, address, phone and email
     * contains the lowercased query, so an empty query matches every job. The parts count sums
     * used only over lines with no priceBookId, e.g. lines of 2 and 3 give "5 parts".
     */
    void fillJobs(LinearLayout g,String q){ g.removeAllViews(); for(Job j:db.jobs()){ if(!(j.customer+" "+j.number+" "+j.address+" "+j.phone+" "+j.email).toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))continue; LinearLayout r=row(); r.setPadding(dp(14),dp(12),dp(10),dp(12)); LinearLayout x=col(); x.addView(tx(j.customer,16,true,TEXT_COLOR)); int n=0; for(JobLine l:db.lines(j.id))if(l.priceBookId==null)n+=l.used; x.addView(tx(j.number+" · "+n+" parts",12,false,MUTED_TEXT_COLOR)); r.addView(x,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); r.addView(tx("›",28,false,MUTED_TEXT_COLOR)); r.setOnClickListener(v->detail(j,false)); g.addView(r);} if(g.getChildCount()==0)g.addView(tx("No matching jobs",16,false,MUTED_TEXT_COLOR)); }
    /**
     * open and jobs are set before header() so the header shows the back arrow, the report button
     * and the parts-picker action.
     */
    void detail(Job j,boolean showPicker) { open=j; jobs=true; header(j.number,true); tabs(); body.removeAllViews();
        LinearLayout info=group(); info.addView(pair("Customer",j.customer)); info.addView(pair("Job number",j.number));
        // Saving writes the trimmed text into the Job object itself before passing it to
        // db.updateContact, so the screen keeps the new values without a reload.
        info.addView(tx("Contact information",17,true,TEXT_COLOR)); EditText address=field(info,"Address (optional)",j.address); EditText phone=field(info,"Phone number (optional)",j.phone); EditText email=field(info,"Email (optional)",j.email); phone.setInputType(InputType.TYPE_CLASS_PHONE); email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); Button saveContact=btn("Save contact information"); saveContact.setOnClickListener(v->{j.address=address.getText().toString().trim(); j.phone=phone.getText().toString().trim(); j.email=email.getText().toString().trim(); db.updateContact(j); toast("Contact information saved");}); info.addView(saveContact); body.addView(info);
        Button add=btn("Add parts from inventory"); add.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); add.setOnClickListener(v->assignParts(j)); body.addView(add); body.addView(tx("Open inventory to search for parts, scan a barcode, and choose a quantity.",12,false,MUTED_TEXT_COLOR)); jobPhotos(j); body.addView(section("JOB NOTES")); body.addView(tx(j.jobNotes==null?"Add extra details about this job.":j.jobNotes,16,false,TEXT_COLOR));
        // The Save listener is attached in onShowListener to replace the default one, so the sheet
        // stays open when saving throws. On success the job is read again by id from db.jobs() and
        // detail is rebuilt with that copy; if no job has that id, the sheet stays open.
        Button notes=btn("Add / edit job notes"); notes.setOnClickListener(v->{EditText e=new EditText(this); e.setText(j.jobNotes==null?"":j.jobNotes); e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); e.setMinLines(5); AlertDialog sheet=new AlertDialog.Builder(this).setTitle("Job notes").setMessage("Notes are saved on this device.").setView(e).setPositiveButton("Save",null).setNegativeButton("Cancel",null).create(); sheet.setOnShowListener(x->sheet.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(w->{ try{db.saveJobNotes(j.id,e.getText().toString(),j.jobNotes); for(Job updated:db.jobs()){ if(updated.id==j.id){ sheet.dismiss(); detail(updated,false); return; } } }catch(Exception ex){toast(ex.getMessage());}})); sheet.show();}); body.addView(notes);
        // Only lines without a priceBookId count as inventory parts here, the same rule fillJobs
        // uses for its count.
        body.addView(section("PARTS USED")); LinearLayout used=group(); for(JobLine l:db.lines(j.id))if(l.priceBookId==null)used.addView(lineRow(l,true,j)); if(used.getChildCount()==0)used.addView(tx("No inventory parts used.",15,false,MUTED_TEXT_COLOR)); body.addView(used); body.addView(tx("Parts assigned here are deducted from local stock.",12,false,MUTED_TEXT_COLOR));
        // Each button builds a fresh PDF from the current lines and items when tapped; the label
        // prefix picks print or save, and any other label shares.
        body.addView(section("PARTS USED REPORT")); for(String t:new String[]{"Share parts used report","Print parts used report","Save parts used report"}){Button b=btn(t); b.setOnClickListener(v->{try{File pdf=Exporter.jobPdf(this,j,db.lines(j.id),db.items("")); if(t.startsWith("Print"))Exporter.print(this,pdf,"Vanentory Lite "+j.number); else if(t.startsWith("Save"))saveDocument(pdf,"application/pdf"); else Exporter.share(this,pdf,"application/pdf");}catch(Exception e){toast(e.getMessage());}}); body.addView(b);} if(showPicker)assignParts(j); }
    /**
     * With remove set, each line gets a quantity box that defaults to 1: minus returns that many
     * through db.removeParts, and plus adds that many more of the same item through db.assign. Any
     * exception, including a non-number, ends in a toast and the screen is not rebuilt.
     */
    View lineRow(JobLine l,boolean remove,Job j){LinearLayout r=row();r.setPadding(dp(12),dp(8),dp(12),dp(8));LinearLayout x=col();x.addView(tx(l.name,16,true,TEXT_COLOR));x.addView(tx(l.sku,12,false,MUTED_TEXT_COLOR));r.addView(x,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));r.addView(tx("×"+l.used,16,true,TEXT_COLOR));if(remove){LinearLayout d=row();EditText q=new EditText(this);q.setInputType(InputType.TYPE_CLASS_NUMBER);q.setText("1");q.setContentDescription("Quantity to add or remove");Button minus=btn("−"),plus=btn("+");minus.setContentDescription("Return quantity to inventory");plus.setContentDescription("Add quantity to job");d.addView(minus);d.addView(q,new LinearLayout.LayoutParams(dp(64),WRAP_CONTENT));d.addView(plus);x.addView(d);minus.setOnClickListener(v->{try{db.removeParts(l.id,Integer.parseInt(q.getText().toString()));detail(j,false);}catch(Exception e){toast("Enter a positive quantity no greater than the parts used.");}});plus.setOnClickListener(v->{try{String problem=db.assign(j.id,l.itemId,Integer.parseInt(q.getText().toString()));if(problem!=null)toast(problem);else detail(j,false);}catch(Exception e){toast("Enter a valid positive quantity.");}});}return r;}
    AlertDialog assignDialog; LinearLayout assignList; EditText assignQuery;
    /**
     * Parts picked in the add-parts dialog, as item id to quantity in selection order; cleared
     * each time the dialog opens.
     */
    final Map<Long,Integer> pendingParts=new LinkedHashMap<>();
    /**
     * The list and query field are kept in fields so addQty can refill the open dialog after a
     * barcode scan. The scan button passes the job id, so its result is matched against barcodes.
     */
    void assignParts(Job j){pendingParts.clear(); LinearLayout x=col(); x.setPadding(dp(16),dp(8),dp(16),dp(8)); EditText f=field(x,"Part name, SKU, or barcode",""); Button scan=btn("Scan barcode"); scan.setOnClickListener(v->scanner(j.id)); x.addView(scan); ScrollView sv=new ScrollView(this); LinearLayout b=group(); sv.addView(b); x.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); assignList=b; assignQuery=f; fill(b,j,""); f.addTextChangedListener(new SimpleTextWatcher(t->fill(b,j,t)));
        // The positive button is fetched only after show(), since it does not exist before then.
        // Its listener replaces the default one, so the dialog stays open when db.assignParts
        // returns a problem. The dismiss listener clears assignDialog, which addQty and
        // updateAssignButton check to tell whether the picker is open. The window takes 85% of
        // screen height, e.g. 2040px of 2400.
        AlertDialog d=new AlertDialog.Builder(this).setTitle("Add parts").setView(x).setPositiveButton("Add selected",null).setNegativeButton("Cancel",null).create(); d.setOnDismissListener(dialog->assignDialog=null); assignDialog=d; d.show(); updateAssignButton(); d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{String problem=db.assignParts(j.id,pendingParts); if(problem!=null)toast(problem); else {d.dismiss(); detail(j,false);}}catch(Exception e){toast("Could not add parts. Please try again.");}}); d.getWindow().setLayout(MATCH_PARENT,(int)(getResources().getDisplayMetrics().heightPixels*.85)); }
    /**
     * The count is of distinct parts, not units: 3 of one part and 1 of another reads "Add
     * selected (2)". The button is disabled while nothing is picked.
     */
    void updateAssignButton(){if(assignDialog!=null){Button b=assignDialog.getButton(AlertDialog.BUTTON_POSITIVE);if(b!=null){b.setText("Add selected ("+pendingParts.size()+")");b.setEnabled(!pendingParts.isEmpty());}}}
    /**
     * Where the camera writes its picture and which job a camera or gallery result belongs to;
     * both are set just before launching, since the result callbacks receive no job.
     */
    Uri jobCaptureUri; long photoJobId;
    /**
     * Launchers are registered as field initializers because registration must happen before the
     * activity starts. photoJobId records the target job, since the result arrives later; both are
     * kept in the saved state for a screen recreated while the camera or picker is open.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putParcelable("jobCaptureUri", jobCaptureUri); out.putLong("photoJobId", photoJobId); }
    /**
     * The camera reports only success or failure, so the picture is read back from jobCaptureUri.
     */
    final ActivityResultLauncher<Uri> jobCamera = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> { if (ok && jobCaptureUri != null) addJobPhoto(jobCaptureUri); });
    /**
     * A null URI means the picker was cancelled.
     */
    final ActivityResultLauncher<String> jobPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> { if (uri != null) addJobPhoto(uri); });
    /**
     * Photos are stored as Base64 strings; entries without photoData are skipped but still counted
     * in the header and in the numbering. Each photo is decoded twice: first for its size only,
     * then with the smallest power-of-two sample size that brings the longest side to 800px or
     * less. For example, a 3000px-wide photo gives 1500 at 2 and 750 at 4, so 4 is used.
     */
    void jobPhotos(Job j) { try { JSONArray photos=db.jobPhotos(j.id); body.addView(section("JOB PHOTOS · "+photos.length()+"/12")); for (int index=0; index<photos.length(); index++) { JSONObject photo=photos.getJSONObject(index); if (photo.isNull("photoData")) continue; byte[] bytes=android.util.Base64.decode(photo.getString("photoData"), android.util.Base64.DEFAULT); ImageView image=new ImageView(this); image.setContentDescription("Job photo "+(index+1)); BitmapFactory.Options preview=new BitmapFactory.Options(); preview.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(bytes,0,bytes.length,preview); preview.inJustDecodeBounds=false; preview.inSampleSize=1; while (Math.max(preview.outWidth,preview.outHeight)/preview.inSampleSize>800) preview.inSampleSize*=2; image.setImageBitmap(BitmapFactory.decodeByteArray(bytes,0,bytes.length,preview)); image.setScaleType(ImageView.ScaleType.FIT_CENTER); body.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,dp(240))); }
        // Both buttons are disabled once 12 photos exist. The camera writes to a new temporary
        // file in the cache's exports folder, shared through a FileProvider URI; without camera
        // permission it only requests it (code 30) and does not launch.
        Button camera=btn("Take photo"), gallery=btn("Upload photo"); camera.setEnabled(photos.length()<12); gallery.setEnabled(photos.length()<12); camera.setOnClickListener(v->{try{photoJobId=j.id; File captureDirectory=new File(getCacheDir(),"exports"); captureDirectory.mkdirs(); File photo=File.createTempFile("job-",".jpg",captureDirectory); jobCaptureUri=androidx.core.content.FileProvider.getUriForFile(this,getPackageName()+".files",photo); if(androidx.core.content.ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)jobCamera.launch(jobCaptureUri); else requestPermissions(new String[]{Manifest.permission.CAMERA},30);}catch(Exception e){toast(e.getMessage());}}); gallery.setOnClickListener(v->{photoJobId=j.id; jobPicker.launch("image/*");}); body.addView(camera); body.addView(gallery); body.addView(tx(photos.length()+" / 12 photos",12,false,MUTED_TEXT_COLOR)); } catch (Exception e) { toast(e.getMessage()); } }
    /**
     * The image goes through ProductPhotos.importImage, and the bytes of the file it returns are
     * stored for photoJobId; that job is then looked up by id to rebuild its detail screen.
     */
    void addJobPhoto(Uri uri) { try { try (java.io.InputStream input=getContentResolver().openInputStream(uri)) { File file=ProductPhotos.importImage(this,input); db.addJobPhoto(photoJobId,java.nio.file.Files.readAllBytes(file.toPath())); for (Job job : db.jobs()) if (job.id==photoJobId) { detail(job,false); break; } } } catch (Exception e) { toast(e.getMessage()); } }
    /**
     * Shows a confirmation dialog for the parsed CSV rows and writes them on Import. The result of
     * the preview call made next to the fingerprint is discarded; an exception from that call
     * leaves csvPreview before any dialog is built and reaches the picker's toast.
     */
    void csvPreview(List<Map<String,String>> rows) throws Exception {
        // Fingerprint the inventory so the import can detect changes made while the preview is open.
        String snapshot; synchronized(db){ snapshot=InventoryCsv.fingerprint(db.items("")); InventoryCsv.preview(rows,db.items(""),true); }
        // Add mode is checked by default. The text lists at most 20 rows, so 25 rows show 20 lines
        // and "And 5 more".
        LinearLayout x=col(); x.setPadding(dp(18),dp(10),dp(18),dp(10)); RadioGroup choice=new RadioGroup(this); RadioButton add=new RadioButton(this), replace=new RadioButton(this); add.setId(View.generateViewId()); replace.setId(View.generateViewId()); add.setText("Add to existing stock"); replace.setText("Set stock quantities"); choice.addView(add); choice.addView(replace); choice.check(add.getId()); x.addView(choice); StringBuilder preview=new StringBuilder(rows.size()+" products\nMatching SKUs update existing products. Photos and jobs are preserved.\n\n"); for(int i=0;i<Math.min(20,rows.size());i++){Map<String,String> r=rows.get(i); preview.append(r.get("name")).append(" · ").append(r.get("quantity")).append(" units\n");} if(rows.size()>20)preview.append("And ").append(rows.size()-20).append(" more"); ScrollView scroll=new ScrollView(this); scroll.addView(tx(preview.toString(),14,false,TEXT_COLOR)); x.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,dp(240)));
        AlertDialog d=new AlertDialog.Builder(this).setTitle("Import CSV preview").setView(x).setPositiveButton("Import",null).setNegativeButton("Cancel",null).create();
        // Under the same lock, the inventory is read again and its fingerprint must equal the one
        // taken for the preview, or the import stops. Items with id 0 are inserted, others are
        // updated by id, and an update that touches other than exactly one row throws. A throw
        // skips setTransactionSuccessful, so endTransaction rolls back every write. maximum is put
        // separately because itemValues does not take it.
        d.setOnShowListener(v->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(c->{try{synchronized(db){List<Item> current=db.items(""); if(!snapshot.equals(InventoryCsv.fingerprint(current)))throw new java.io.IOException("Inventory changed during preview. Choose the CSV again."); List<Item> imported=InventoryCsv.preview(rows,current,choice.getCheckedRadioButtonId()==add.getId()); SQLiteDatabase write=db.getWritableDatabase(); write.beginTransaction(); try{for(Item item:imported){ContentValues values=Db.itemValues(item.name,item.sku,item.barcode,item.category,item.location,item.quantity,item.minimum,item.photo);values.put("maximum",item.maximum);if(item.id==0)write.insertOrThrow("items",null,values);else if(write.update("items",values,"id=?",new String[]{item.id+""})!=1)throw new java.io.IOException("Cannot update item.");}write.setTransactionSuccessful();}finally{write.endTransaction();}}
        // The count shown is of CSV rows, not of rows written.
        d.dismiss(); inventory(); toast("Imported "+rows.size()+" products");}catch(Exception e){toast(e.getMessage());}})); d.show(); }
    File documentToSave;
    /**
     * Copies documentToSave into the chosen document in 8 KB chunks; a cancelled chooser, missing
     * result data or no pending file ends without doing anything.
     */
    final ActivityResultLauncher<Intent> documentSaver = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode()!=RESULT_OK || result.getData()==null || documentToSave==null) return;
        try (java.io.InputStream source=new java.io.FileInputStream(documentToSave); java.io.OutputStream target=getContentResolver().openOutputStream(result.getData().getData())) {
            byte[] buffer=new byte[8192]; int read; while ((read=source.read(buffer))!=-1) target.write(buffer,0,read); toast("File saved");
        } catch (Exception e) { toast("Could not save: "+e.getMessage()); }
    });
    /**
     * The file is kept in a field because the result callback receives only the target URI; the
     * suggested name is the file's own name.
     */
    void saveDocument(File source, String mime) { documentToSave=source; Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,source.getName()); documentSaver.launch(intent); }
    /**
     * Items with no stock are left out. setChecked runs before the listener is attached, so
     * restoring a checkmark does not fire it, and each check or uncheck rebuilds the whole list.
     * The quantity box stores 0 for text that is not a number. Minus floors at 1, and plus stops
     * at the lesser of 999 and the stock, so stock 4 stops at 4.
     */
    void fill(LinearLayout b,Job j,String q){b.removeAllViews();b.addView(tx("Select parts, then add them together",15,false,TEXT_COLOR));for(Item i:db.items(q)){if(i.quantity<1)continue;CheckBox c=new CheckBox(this);c.setText(i.name+" · SKU: "+i.sku+"\n"+i.location+" · Available: "+i.quantity);c.setTextColor(TEXT_COLOR);c.setChecked(pendingParts.containsKey(i.id));c.setOnCheckedChangeListener((buttonView,checked)->{if(checked)pendingParts.put(i.id,1);else pendingParts.remove(i.id);fill(b,j,q);updateAssignButton();});b.addView(c);if(pendingParts.containsKey(i.id)){LinearLayout d=row();Button m=btn("−"),p=btn("+");EditText qty=new EditText(this);qty.setInputType(InputType.TYPE_CLASS_NUMBER);qty.setContentDescription("Quantity for "+i.name);qty.setText(String.valueOf(pendingParts.get(i.id)));qty.addTextChangedListener(new SimpleTextWatcher(t->{try{pendingParts.put(i.id,Integer.parseInt(t));}catch(Exception ignored){pendingParts.put(i.id,0);}}));d.addView(m);d.addView(qty,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));d.addView(p);m.setOnClickListener(v->{pendingParts.put(i.id,Math.max(1,pendingParts.get(i.id)-1));qty.setText(String.valueOf(pendingParts.get(i.id)));});p.setOnClickListener(v->{pendingParts.put(i.id,Math.min(Math.min(999,i.quantity),pendingParts.get(i.id)+1));qty.setText(String.valueOf(pendingParts.get(i.id)));});b.addView(d);}}}
    /**
     * When the picker is open, a scanned item is only marked as picked with quantity 1 (left alone
     * if already picked), and the list is refilled with the current query. Otherwise a standalone
     * dialog asks for 1 to 999, assigns the part directly, dismisses assignDialog if set, and
     * shows the detail again.
     */
    void addQty(Job j,Item i){if(assignDialog!=null){if(i.quantity<1){toast("No stock available.");return;}if(!pendingParts.containsKey(i.id))pendingParts.put(i.id,1);fill(assignList,j,assignQuery.getText().toString());updateAssignButton();return;}LinearLayout x=col();x.setPadding(dp(16),dp(8),dp(16),dp(8));x.addView(pair("Available",String.valueOf(i.quantity)));x.addView(pair("Location",i.location));LinearLayout d=row();Button m=btn("−"),p=btn("+");EditText q=new EditText(this);q.setContentDescription("Quantity");q.setInputType(InputType.TYPE_CLASS_NUMBER);q.setText("1");d.addView(m,new LinearLayout.LayoutParams(dp(48),dp(48)));d.addView(q,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));d.addView(p,new LinearLayout.LayoutParams(dp(48),dp(48)));x.addView(d);m.setOnClickListener(v->{try{int n=Integer.parseInt(q.getText().toString());q.setText(String.valueOf(Math.max(1,n-1)));}catch(Exception ignored){q.setText("1");}});p.setOnClickListener(v->{try{int n=Integer.parseInt(q.getText().toString());q.setText(String.valueOf(Math.min(999,n+1)));}catch(Exception ignored){q.setText("1");}});AlertDialog s=new AlertDialog.Builder(this).setTitle("Add "+i.name).setView(x).setPositiveButton("Add",null).setNegativeButton("Cancel",null).create();s.setOnShowListener(a->s.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{int n=Integer.parseInt(q.getText().toString());if(n<1||n>999)throw new IllegalArgumentException();String problem=db.assign(j.id,i.id,n);if(problem!=null){toast(problem);return;}s.dismiss();if(assignDialog!=null)assignDialog.dismiss();detail(j,false);}catch(Exception e){toast("Enter a quantity from 1 to 999.");}}));s.show();}
    /**
     * The editor receives only the item id in its extras; the contact dialog saves trimmed fields
     * into the Job and redraws detail.
     */
    void edit(Item i){Intent x=new Intent(this,ItemEditActivity.class);x.putExtra("id",i.id);startActivity(x);} void editContact(Job j){LinearLayout x=col();EditText ad=field(x,"Address (optional)",j.address),p=field(x,"Phone number (optional)",j.phone),e=field(x,"Email (optional)",j.email);p.setInputType(InputType.TYPE_CLASS_PHONE);e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);new AlertDialog.Builder(this).setTitle("Contact information").setView(x).setPositiveButton("Save",(d,w)->{j.address=ad.getText().toString().trim();j.phone=p.getText().toString().trim();j.email=e.getText().toString().trim();db.updateContact(j);detail(j,false);}).setNegativeButton("Cancel",null).show();}
    /**
     * Customer name and job number are required after trimming and capped at 200 characters; the
     * optional fields are capped at 2000 and stored untrimmed. The Create listener is set in
     * onShowListener so that failed validation keeps the dialog open.
     */
    void newJob(){LinearLayout x=col();EditText c=field(x,"Customer name",""),n=field(x,"Job number",""),ad=field(x,"Address (optional)",""),p=field(x,"Phone number (optional)",""),e=field(x,"Email (optional)","");ScrollView s=new ScrollView(this);s.addView(x);AlertDialog d=new AlertDialog.Builder(this).setTitle("New job").setView(s).setPositiveButton("Create",null).setNegativeButton("Cancel",null).create();d.setOnShowListener(dl->d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{String a=c.getText().toString().trim(),b=n.getText().toString().trim();if(a.isEmpty()||b.isEmpty()){toast("Enter customer name and job number.");return;}if(a.length()>200||b.length()>200||ad.length()>2000||p.length()>2000||e.length()>2000){toast("Job details are too long.");return;}db.addJob(a,b,ad.getText().toString(),p.getText().toString(),e.getText().toString());d.dismiss();jobs();}));d.show();sizeSheet(d);}
    /**
     * scanJob records which path started the scan: a positive job id matches the code against
     * barcodes for the open job, and -1 puts it in the inventory search. Null contents means the
     * scan was cancelled.
     */
    long scanJob=-1; final ActivityResultLauncher<ScanOptions> scan=registerForActivityResult(new ScanContract(),r->{if(r.getContents()!=null){if(scanJob>0)matchBarcode(r.getContents());else{inventoryFilter=r.getContents();inventory();}}});
    /**
     * Only exact matches of the trimmed value against item barcodes count; one match goes straight
     * to addQty, and several open a chooser labelled by name and SKU.
     */
    void matchBarcode(String value){String trimmed=value.trim(); if(trimmed.isEmpty()){toast("Enter a barcode.");return;} List<Item> matches=new ArrayList<>(); for(Item item:db.items("")) if(trimmed.equals(item.barcode)) matches.add(item); if(matches.isEmpty()){toast("No exact barcode match in stock.");return;} if(matches.size()==1){addQty(open,matches.get(0));return;} String[] names=new String[matches.size()]; for(int index=0;index<names.length;index++) names[index]=matches.get(index).name+" · "+matches.get(index).sku; new AlertDialog.Builder(this).setTitle("Choose matching item").setItems(names,(choice,w)->addQty(open,matches.get(w))).show();}
    /**
     * Parse errors and exceptions thrown by the preview surface as a toast with their message.
     */
    final ActivityResultLauncher<String[]> csvPicker=registerForActivityResult(new ActivityResultContracts.OpenDocument(),uri->{if(uri!=null){try(java.io.InputStream in=getContentResolver().openInputStream(uri)){csvPreview(InventoryCsv.parse(in));}catch(Exception e){toast(e.getMessage());}}});
    /**
     * The menu index picks the action: 0 import, 1 share CSV, 2 save PDF, 3 share PDF, 4 print, 5
     * low-stock alerts. The PDF is built once for indexes 2 to 4. Alerts request the notification
     * permission on API 33 and later, where it is a runtime permission; earlier versions only show
     * a toast.
     */
    void exports(){new AlertDialog.Builder(this).setItems(new String[]{"Import CSV","Export CSV","Export stock list PDF","Share stock list PDF","Print stock list","Enable low-stock alerts"},(d,w)->{if(w==0){csvPicker.launch(new String[]{"text/*","application/csv","application/octet-stream"});return;}if(w==5){if(android.os.Build.VERSION.SDK_INT>=33)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},4);else toast("Low-stock alerts are enabled.");return;}try{if(w==1)Exporter.share(this,Exporter.csv(this,db.items("")),"text/csv");else {File f=Exporter.inventoryPdf(this,db.items(""));if(w==4)Exporter.print(this,f,"Vanentory Lite Inventory");else if(w==2)saveDocument(f,"application/pdf");else Exporter.share(this,f,"application/pdf");}}catch(Exception e){toast(e.getMessage());}}).show();}
    /**
     * Index 0 saves, 1 shares and 2 prints; the PDF is rebuilt from current data on each choice.
     */
    void jobExport(Job j){new AlertDialog.Builder(this).setTitle("Parts used report").setItems(new String[]{"Save parts used report","Share parts used report","Print parts used report"},(d,w)->{try{File pdf=Exporter.jobPdf(this,j,db.lines(j.id),db.items(""));if(w==0)saveDocument(pdf,"application/pdf");else if(w==1)Exporter.share(this,pdf,"application/pdf");else Exporter.print(this,pdf,"Vanentory Lite "+j.number);}catch(Exception e){toast(e.getMessage());}}).show();}
    /**
     * Manual entry uses a numeric keyboard, and the typed code follows the same split on jobId as
     * a camera result.
     */
    void scanner(long jobId){scanJob=jobId;new AlertDialog.Builder(this).setTitle("Scan barcode").setItems(new String[]{"Use camera","Enter barcode manually"},(d,w)->{if(w==0)scan.launch(new ScanOptions().setPrompt(jobId>0?"Scan a part for this job":"Scan barcode").setOrientationLocked(false));else{EditText code=new EditText(this);code.setInputType(InputType.TYPE_CLASS_NUMBER);new AlertDialog.Builder(this).setTitle("Enter barcode manually").setView(code).setPositiveButton("Use barcode",(x,y)->{if(jobId>0)matchBarcode(code.getText().toString());else{inventoryFilter=code.getText().toString();inventory();}}).setNegativeButton("Cancel",null).show();}}).show();}
    /**
     * Sets the dialog to 90% of screen height, e.g. 2160px of 2400; skipped when the dialog has no
     * window.
     */
    void sizeSheet(Dialog d){if(d.getWindow()!=null)d.getWindow().setLayout(MATCH_PARENT,(int)(getResources().getDisplayMetrics().heightPixels*.9));}
    /**
     * dp rounds to the nearest pixel: 16dp at density 2.625 gives 42.5, which is cut to 42. field
     * adds the EditText to the parent before returning it and turns null text into empty text.
     */
    Button btn(String s){Button b=new Button(this);b.setText(s);b.setTextColor(ACCENT_COLOR);b.setTextSize(15);b.setAllCaps(false);b.setBackgroundColor(Color.TRANSPARENT);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(dp(48));b.setPadding(dp(8),dp(4),dp(8),dp(4));return b;} LinearLayout col(){LinearLayout x=new LinearLayout(this);x.setOrientation(LinearLayout.VERTICAL);return x;} int dp(int v){return(int)(v*getResources().getDisplayMetrics().density+.5f);} EditText field(LinearLayout p,String h,String v){EditText e=new EditText(this);e.setHint(h);e.setText(v==null?"":v);e.setTextColor(TEXT_COLOR);e.setHintTextColor(MUTED_TEXT_COLOR);p.addView(e);return e;} LinearLayout group(){LinearLayout x=col();x.setBackground(round(CARD,12));x.setClipToOutline(true);return x;} View pair(String a,String v){LinearLayout r=row();r.setPadding(dp(12),dp(8),dp(12),dp(8));r.addView(tx(a,16,false,TEXT_COLOR),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));TextView t=tx(v,16,false,MUTED_TEXT_COLOR);t.setGravity(Gravity.RIGHT);r.addView(t,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));return r;} GradientDrawable round(int c,int r){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(dp(r));return g;} LinearLayout row(){LinearLayout x=new LinearLayout(this);x.setOrientation(LinearLayout.HORIZONTAL);x.setGravity(Gravity.CENTER_VERTICAL);return x;} TextView section(String s){TextView t=tx(s,15,true,MUTED_TEXT_COLOR);t.setPadding(dp(16),dp(18),0,dp(8));return t;} void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
    /**
     * SimpleTextWatcher passes the whole new text on every change, so each callback filters again
     * from scratch.
     */
    TextView tx(String s,int size,boolean b,int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(c);if(b)t.setTypeface(null,android.graphics.Typeface.BOLD);t.setPadding(dp(4),dp(4),dp(4),dp(4));return t;} LinearLayout.LayoutParams wt(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);p.setMargins(dp(3),0,dp(3),0);return p;} interface TextCallback{void onText(String value);} static class SimpleTextWatcher implements TextWatcher { TextCallback callback; SimpleTextWatcher(TextCallback callback){this.callback=callback;} @Override public void beforeTextChanged(CharSequence s,int start,int count,int after){} @Override public void onTextChanged(CharSequence s,int start,int before,int count){callback.onText(s.toString());} @Override public void afterTextChanged(Editable s){} }
}
