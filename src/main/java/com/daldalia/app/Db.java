/*
 * Keeps inventory items, jobs and the parts used on each job in a local SQLite database, and posts
 * a low-stock notification when stock drops. Assigning parts moves quantity out of an item row and
 * into a job line. removeParts and returnLine move it back, each inside one transaction so that
 * the stock count and the line change together. Job notes are saved only if the stored notes still
 * match what the editor loaded. Job photos are kept as one JSON array of base64 JPEGs in a single
 * column. Item lookups by id go through items("") and a linear scan.
 */
package com.daldalia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schema version 2: fresh installs get every column from onCreate, while older databases get the
 * maximum column from onUpgrade, so the two paths must stay in step.
 */
final class Db extends SQLiteOpenHelper {
    private final Context context;
    /**
     * Keeps the application context because notifyLow uses it long after construction, and the
     * helper can outlive any single activity.
     */
    Db(Context c){super(c,"vanentory-lite.db",null,2); context = c.getApplicationContext();}
    /**
     * SQLite leaves foreign keys off unless they are enabled per connection, so this is what makes
     * lines.job_id checked; lines.item_id has no foreign key at all.
     */
    @Override public void onConfigure(SQLiteDatabase db){db.setForeignKeyConstraintsEnabled(true);}
    @Override public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE items(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,sku TEXT,barcode TEXT,category TEXT,location TEXT,quantity INTEGER,minimum INTEGER,photo TEXT,maximum INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE jobs(id INTEGER PRIMARY KEY AUTOINCREMENT,customer TEXT NOT NULL,number TEXT NOT NULL,created INTEGER,address TEXT NOT NULL DEFAULT '',phone TEXT NOT NULL DEFAULT '',email TEXT NOT NULL DEFAULT '',photos TEXT,job_notes TEXT)");
        // Each line keeps its own copy of name and sku, so it still reads correctly if the item
        // changes. Lines with a pricebook_id are skipped by assign, removeParts and returnLine.
        db.execSQL("CREATE TABLE lines(id INTEGER PRIMARY KEY AUTOINCREMENT,job_id INTEGER NOT NULL,item_id INTEGER NOT NULL,name TEXT,sku TEXT,quantity INTEGER,unit_price REAL,pricebook_id TEXT,FOREIGN KEY(job_id) REFERENCES jobs(id))");
    }
    private void seed(SQLiteDatabase db,String n,String s,String b,String cat,String loc,int q,int min){
        db.insert("items",null,itemValues(n,s,b,cat,loc,q,min,""));
    }
    @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        if (oldVersion<2){
            db.execSQL("ALTER TABLE items ADD COLUMN maximum INTEGER NOT NULL DEFAULT 1");
            // Backfill example: minimum 4 gives maximum 5, and minimum -3 is first raised to 0,
            // giving 1.
            db.execSQL("UPDATE items SET maximum = MIN(100000000, MAX(0, minimum) + 1)");
        }
    }
    // Saturate the derived restock target at the app's quantity limit.
    static ContentValues itemValues(String n,String s,String b,String cat,String loc,
            int q,int min,String photo){
        ContentValues v=new ContentValues(); v.put("name",n); v.put("sku",s); v.put("barcode",b);
        v.put("category",cat); v.put("location",loc); v.put("quantity",q); v.put("minimum",min);
        // Default restock target; saveItem overrides it with the item's own maximum.
        v.put("maximum",Math.min(100000000,min+1)); v.put("photo",photo); return v;
    }
    synchronized void deleteItem(long id){
        // Only the item row is removed, so job lines pointing at it remain, and returnLine will
        // later refuse them.
        getWritableDatabase().delete("items","id=?",new String[]{id+""});
    }
    synchronized long saveItem(Item item){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues v=itemValues(item.name,item.sku,item.barcode,item.category,
                item.location,item.quantity,item.minimum,item.photo);
        v.put("maximum",item.maximum);
        // An id of 0 marks an unsaved item. insertOrThrow throws if the insert fails, and the new
        // row id is written back so a second save updates instead of inserting.
        if(item.id==0)item.id=db.insertOrThrow("items",null,v);
        else db.update("items",v,"id=?",new String[]{item.id+""});
        return item.id;
    }
    /**
     * The term is wrapped in % so it matches anywhere, and any % or _ inside q also acts as a
     * wildcard. An empty q matches every row because name is NOT NULL.
     */
    List<Item> items(String q){List<Item> r=new ArrayList<>();String like="%"+q+"%";
        try(Cursor c=getReadableDatabase().query("items",null,"name LIKE ? OR sku LIKE ? OR barcode LIKE ? OR category LIKE ? OR location LIKE ?",new String[]{like,like,like,like,like},null,null,"name COLLATE NOCASE")){
            while(c.moveToNext()){Item i=new Item();i.id=c.getLong(c.getColumnIndexOrThrow("id"));i.name=c.getString(c.getColumnIndexOrThrow("name"));i.sku=c.getString(c.getColumnIndexOrThrow("sku"));i.barcode=c.getString(c.getColumnIndexOrThrow("barcode"));i.category=c.getString(c.getColumnIndexOrThrow("category"));i.location=c.getString(c.getColumnIndexOrThrow("location"));i.quantity=c.getInt(c.getColumnIndexOrThrow("quantity"));i.minimum=c.getInt(c.getColumnIndexOrThrow("minimum"));i.maximum=c.getInt(c.getColumnIndexOrThrow("maximum"));i.photo=c.getString(c.getColumnIndexOrThrow("photo"));r.add(i);}
        } return r;}
    Item item(long id){
        // Loads every item and compares ids, so the cost grows with the inventory. It returns null
        // when the id is absent, which callers treat as a missing item.
        for(Item candidate:items(""))
            if(candidate.id==id)return candidate;
        return null;
    }
    private void notifyLow(Item item){
        if(!item.low())return;
        try{
            // From API 33 on, posting needs the runtime notification permission; without it the
            // alert is simply skipped.
            if(Build.VERSION.SDK_INT>=33&&ContextCompat.checkSelfPermission(context,android.Manifest.permission.POST_NOTIFICATIONS)!=android.content.pm.PackageManager.PERMISSION_GRANTED)return;
            NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("low_stock","Low stock",NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent tap=PendingIntent.getActivity(context,0,new Intent(context,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses the item id as the notification id, so a later alert for the same item replaces
            // the earlier one.
            manager.notify((int)item.id,new NotificationCompat.Builder(context,"low_stock").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Low stock: "+item.name).setContentText(item.quantity+" remaining \u00b7 minimum "+item.minimum).setContentIntent(tap).setAutoCancel(true).build());
        }catch(SecurityException ignored){}
    }
    synchronized void adjust(long id,int d){
        // Stock is clamped at zero: quantity 3 adjusted by -5 stores 0.
        Item item=item(id);if(item==null)return;ContentValues v=new ContentValues();v.put("quantity",Math.max(0,item.quantity+d));
        getWritableDatabase().update("items",v,"id=?",new String[]{id+""});
        // Only decreases can raise an alert. The in-memory quantity is set to the stored value
        // first, so low() sees the new count.
        if(d<0){item.quantity=Math.max(0,item.quantity+d);notifyLow(item);}
    }
    synchronized long addJob(String customer,String number,String address,String phone,String email){ContentValues v=new ContentValues();
        // trim needs non-null arguments. customer and number are stored exactly as given.
        v.put("address",address.trim());v.put("phone",phone.trim());v.put("email",email.trim());
        v.put("customer",customer);v.put("number",number);v.put("created",System.currentTimeMillis());
        return getWritableDatabase().insertOrThrow("jobs",null,v);}
    void updateContact(Job job){
        // Writes the contact fields as given, without the trimming addJob applies.
        ContentValues v=new ContentValues();v.put("address",job.address);
        v.put("phone",job.phone);v.put("email",job.email);
        getWritableDatabase().update("jobs",v,"id=?",new String[]{job.id+""});
    }
    /**
     * id, customer and number are read by position, which relies on the column order in CREATE
     * TABLE; the remaining columns are read by name.
     */
    List<Job> jobs(){List<Job> result=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM jobs ORDER BY created DESC",null)){while(c.moveToNext()){Job job=new Job();job.id=c.getLong(0);job.customer=c.getString(1);job.number=c.getString(2);job.address=c.getString(c.getColumnIndexOrThrow("address"));job.phone=c.getString(c.getColumnIndexOrThrow("phone"));job.email=c.getString(c.getColumnIndexOrThrow("email"));job.jobNotes=c.getString(c.getColumnIndexOrThrow("job_notes"));job.photos=c.getString(c.getColumnIndexOrThrow("photos"));result.add(job);}}return result;}
    // Rejects the save if the stored notes differ from what the editor started with.
    synchronized void saveJobNotes(long id,String notes,String expectedNotes)throws Exception{
        // The length limit applies before trimming, so 4,001 characters including surrounding
        // spaces are rejected.
        if(notes.length()>4000)throw new IllegalStateException("Keep job notes within 4,000 characters.");
        try(Cursor existing=getReadableDatabase().rawQuery("SELECT job_notes FROM jobs WHERE id=?",new String[]{id+""})){
            if(!existing.moveToFirst())throw new IllegalStateException("Job no longer exists.");
            String current=existing.isNull(0)?null:existing.getString(0);
            // Objects.equals treats two nulls as equal, so a job with no notes needs expectedNotes
            // to be null. Because notes are stored trimmed, the expected text must be in trimmed
            // form.
            if(!Objects.equals(current,expectedNotes))
                throw new IllegalStateException("Job notes changed during editing. Reopen and review them.");
        }
        ContentValues values=new ContentValues();values.put("job_notes",notes.trim());
        // Because this method is synchronized, a second call cannot write between the check above
        // and this update.
        getWritableDatabase().update("jobs",values,"id=?",new String[]{id+""});
    }
    synchronized JSONArray jobPhotos(long id)throws Exception{
        try(Cursor c=getReadableDatabase().rawQuery("SELECT photos FROM jobs WHERE id=?",new String[]{id+""})){
            if(!c.moveToFirst())throw new IllegalStateException("Job no longer exists.");
            if(c.isNull(0))return new JSONArray();
            // The column must hold a JSON array; JSONArray throws if the text cannot be parsed.
            return new JSONArray(c.getString(0));
        }
    }
    synchronized void addJobPhoto(long id,byte[] jpeg)throws Exception{
        // The whole array is read, appended to and rewritten. The limit is checked before the
        // append, so a job holds at most 12 photos.
        JSONArray photos=jobPhotos(id);if(photos.length()>=12)throw new IllegalStateException("A job can have up to 12 photos.");
        // Each photo gets a random UUID as its key. NO_WRAP keeps the base64 free of line breaks.
        photos.put(new JSONObject().put("id",UUID.randomUUID().toString()).put("photoData",Base64.encodeToString(jpeg,Base64.NO_WRAP)));
        ContentValues values=new ContentValues();values.put("photos",photos.toString());
        // An update count other than 1 means the job row is gone.
        if(getWritableDatabase().update("jobs",values,"id=?",new String[]{id+""})!=1)
            throw new IllegalStateException("Job no longer exists.");
    }
    List<JobLine> lines(long id){List<JobLine> r=new ArrayList<>();
        // The LEFT JOIN keeps lines whose item was deleted. remaining and minimum come from the
        // current item row, not from the line.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT l.id,l.item_id,l.name,l.sku,l.quantity,i.quantity,i.minimum,l.unit_price,l.pricebook_id FROM lines l LEFT JOIN items i ON i.id=l.item_id WHERE l.job_id=? ORDER BY l.id",new String[]{id+""})){
            while(c.moveToNext()){
                JobLine line=new JobLine();
                line.id=c.getLong(0);
                line.itemId=c.getLong(1);
                line.name=c.getString(2);
                line.sku=c.getString(3);
                line.used=c.getInt(4);
                line.remaining=c.getInt(5);
                line.minimum=c.getInt(6);
                // A missing price stays null rather than becoming 0.
                line.unitPrice=c.isNull(7)?null:Double.valueOf(c.getDouble(7));
                line.priceBookId=c.getString(8);
                r.add(line);
            }
        } return r;}
    /**
     * Returns null on success or a message for the user; any message means no stock or line change
     * is kept.
     */
    synchronized String assignParts(long job,Map<Long,Integer>amounts){
        if(amounts.isEmpty())return "Select at least one part.";
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        try{
            // Checks every requested part before writing, so one short item cannot leave the
            // others already deducted.
            for(Map.Entry<Long,Integer>entry:amounts.entrySet()){
                Item i=item(entry.getKey());
                if(i==null||entry.getValue()<1||i.quantity<entry.getValue())
                    return "Not enough stock available.";
            }
            for(Map.Entry<Long,Integer>entry:amounts.entrySet()){
                // assign runs a nested transaction. If it returns an error, its transaction ends
                // unmarked, and the outer transaction then rolls back as a whole.
                String error=assign(job,entry.getKey(),entry.getValue());
                if(error!=null)return error;
            }
            db.setTransactionSuccessful();return null;
        }finally{db.endTransaction();}
    }
    /**
     * A missing job, a missing item, a quantity below 1 and too little stock all return the same
     * message.
     */
    synchronized String assign(long job,long item,int qty){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{boolean jobExists;try(Cursor exists=db.rawQuery("SELECT id FROM jobs WHERE id=?",new String[]{job+""})){jobExists=exists.moveToFirst();}Item i=item(item);if(!jobExists||i==null||qty<1||i.quantity<qty)return "Not enough stock available.";
        ContentValues item_v=new ContentValues();item_v.put("quantity",i.quantity-qty);
        db.update("items",item_v,"id=?",new String[]{item+""});
        try(Cursor c=db.rawQuery("SELECT id,quantity FROM lines WHERE job_id=? AND item_id=? AND pricebook_id IS NULL",new String[]{job+"",item+""})){ ContentValues line_v=new ContentValues();if(c.moveToFirst()){line_v.put("quantity",c.getInt(1)+qty);db.update("lines",line_v,"id=?",new String[]{c.getLong(0)+""});}else{line_v.put("job_id",job);line_v.put("item_id",item);line_v.put("name",i.name);line_v.put("sku",i.sku);line_v.put("quantity",qty);db.insertOrThrow("lines",null,line_v);}}
        // The alert uses the decremented in-memory quantity. It fires after success is marked but
        // before the transaction ends.
        db.setTransactionSuccessful();i.quantity-=qty;notifyLow(i);}finally{db.endTransaction();}return null;}
    /**
     * Example: returning 2 from a line of 5 adds 2 to stock and leaves the line at 3, while
     * returning 5 deletes the line. The overflow guard keeps stock within int range, and any
     * exception ends the transaction unmarked, so nothing changes.
     */
    synchronized void removeParts(long line,int quantity){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{try(Cursor c=db.rawQuery("SELECT item_id,quantity FROM lines WHERE id=? AND pricebook_id IS NULL",new String[]{line+""})){if(!c.moveToFirst()||quantity<1||quantity>c.getInt(1))throw new IllegalArgumentException("Enter a positive quantity no greater than the parts used.");long item=c.getLong(0);Item stock=item(item);if(stock==null||stock.quantity>Integer.MAX_VALUE-quantity)throw new IllegalArgumentException("Cannot return parts to inventory.");db.execSQL("UPDATE items SET quantity=quantity+? WHERE id=?",new Object[]{quantity,item});if(quantity==c.getInt(1))db.delete("lines","id=?",new String[]{line+""});else db.execSQL("UPDATE lines SET quantity=quantity-? WHERE id=?",new Object[]{quantity,line});}db.setTransactionSuccessful();}finally{db.endTransaction();}}
    /**
     * Returns the line's full quantity to stock and deletes the line. A missing or priced line is
     * left as it is without an error.
     */
    synchronized void returnLine(long line){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{try(Cursor c=db.rawQuery("SELECT item_id,quantity,pricebook_id FROM lines WHERE id=?",new String[]{line+""})){if(c.moveToFirst()&&c.isNull(2)){long item=c.getLong(0);int q=c.getInt(1);if(item(item)==null)throw new IllegalStateException("Original inventory item was deleted. Job line kept; restore that item before returning it.");db.execSQL("UPDATE items SET quantity=quantity+? WHERE id=?",new Object[]{q,item});db.delete("lines","id=?",new String[]{line+""});}}db.setTransactionSuccessful();}finally{db.endTransaction();}}
}
