/*
 * Runs the one screen of a blood-pressure diary. render() rebuilds the whole view tree from the
 * readings db returns for the current period, and an editor dialog creates, changes or deletes one
 * reading. Readings can be typed, or read from a camera shot or a picked image: the photo is
 * decoded on the one-thread executor io, may be shown in a PhotoReviewDialog, and then goes to
 * PhotoOcr and OcrParser. The three numbers found fill the editor fields for the user to check.
 * The flags busy and editorOpen, and the editId captured when each background job starts, decide
 * whether a late result may still touch the editor. Document-picker results for export, import and
 * photo saving come back through onActivityResult, keyed by request code.
 */
package ru.garnotra.pressure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult. onActivityResult branches on them, so each must
     * stay distinct.
     */
    private static final int PHOTO = 10, PICK = 11, CSV = 12, JSON = 13, IMPORT = 14,
            SAVE_PHOTO = 15;
    /**
     * The camera is asked to write here. cameraResultUri treats a non-empty cache file capture.jpg
     * as proof that the write succeeded.
     */
    private static final Uri PHOTO_URI =
            Uri.parse("content://ru.garnotra.pressure.photos/capture.jpg");
    /**
     * ARGB colours used by every view builder below. They include the full alpha byte, so setColor
     * and setTextColor draw them opaque.
     */
    private static final int BG = 0xfff4f8f7, INK = 0xff193e38, MUTED = 0xff627d77, TEAL = 0xff087f73;
    private DiaryDb db;
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private final DateTimeFormatter stamp = DateTimeFormatter.ofPattern("dd MMM yyyy · HH:mm", new Locale("ru"));
    /**
     * A single worker thread, so photo decoding, file writes, backup parsing and merging run one
     * at a time in submission order. It is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Inclusive day range for the list, averages and chart. It starts as today only.
     */
    private Period period = new Period(LocalDate.now(), LocalDate.now());
    private List<Reading> visible = new ArrayList<>();
    /**
     * Export text built before the save picker opens, so the written file matches what was on
     * screen. It is cleared once used and kept across recreation.
     */
    private String exportData;
    /**
     * editorOpen stops a second editor dialog from opening. busy is set while a photo is being
     * decoded, recognised or copied, and blocks new photo work and saving.
     */
    private boolean editorOpen = false, busy = false;
    /**
     * editId and editTime belong to the reading being edited: a fresh UUID and the current time
     * for a new one. Background jobs compare their captured id with editId to drop stale results.
     */
    private String editId, pendingPhotoUri; private long editTime;
    /**
     * Crop selection from the review dialog, kept so a recreated dialog can show the same area.
     */
    private float[] pendingPhotoSelection;
    private PhotoReviewDialog photoReview;
    private AlertDialog editor;
    private EditText sysField, diaField, pulseField, noteField;
    private Button timeButton;

    /**
     * Restores the period and any pending export before the first render. If the editor was open,
     * it reopens it.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); db = new DiaryDb(this);
        if (saved != null) {
            period = new Period(
                    LocalDate.parse(saved.getString("from")),
                    LocalDate.parse(saved.getString("to")));
            exportData = saved.getString("export");
        }
        render();
        if (saved != null && saved.getBoolean("editor")) {
            // showEditor(null) makes a new id and time. The saved values then overwrite them, and
            // updateTimeButton is needed because the button already shows the new time.
            showEditor(null);
            editId = saved.getString("editId");
            editTime = saved.getLong("editTime");
            sysField.setText(saved.getString("sys"));
            diaField.setText(saved.getString("dia"));
            pulseField.setText(saved.getString("pulse"));
            noteField.setText(saved.getString("note"));
            updateTimeButton();
            String uri = saved.getString("pendingPhotoUri");
            // The pending photo is reloaded only when the editor was open. This rebuilds the
            // review dialog with the saved crop.
            if (uri != null)
                previewPhoto(Uri.parse(uri), saved.getFloatArray("photoSelection"));
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("from", period.from.toString());
        state.putString("to", period.to.toString());
        state.putBoolean("editor", editorOpen);
        // A review dialog that exists but is no longer showing has been handled, so its photo is
        // not carried over. Without a dialog, a photo still loading is kept.
        state.putString("pendingPhotoUri", photoReview == null || photoReview.isShowing()
                ? pendingPhotoUri : null);
        state.putFloatArray("photoSelection",
                photoReview == null ? pendingPhotoSelection : photoReview.selection());
        // Editor fields are saved only while the dialog is open. Otherwise sysField and the other
        // fields may be stale or null.
        if (!editorOpen) return;
        state.putString("editId", editId);
        state.putLong("editTime", editTime);
        state.putString("sys", sysField.getText().toString());
        state.putString("dia", diaField.getText().toString());
        state.putString("pulse", pulseField.getText().toString());
        state.putString("note", noteField.getText().toString());
    }

    /**
     * Converts dp to pixels: at density 2.75, dp(20) = 55.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Small view builders shared by render and the dialogs. Sizes pass through dp so layouts scale
     * with screen density.
     */
    private LinearLayout column() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private GradientDrawable bg(int color) { GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(20)); return g; }
    private TextView text(String s,int size,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(color);t.setPadding(0,dp(3),0,dp(3));return t;}
    private void bold(TextView t){t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);}
    private Button button(String s,View.OnClickListener l){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextSize(14);b.setTextColor(TEAL);b.setMinHeight(dp(48));b.setOnClickListener(l);return b;}
    private void space(LinearLayout l,int h){l.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h)));}
    private LinearLayout card(){LinearLayout l=column();l.setPadding(dp(18),dp(14),dp(18),dp(14));l.setBackground(bg(Color.WHITE));return l;}

    /**
     * Replaces the whole content view on every call. Any change of period, or any save, delete or
     * merge, calls it again instead of updating views in place.
     */
    private void render() {
        visible=db.between(period.start(ZoneId.systemDefault()),period.endExclusive(ZoneId.systemDefault()));
        // On API 30 and above, the root pads itself by the system-bar and cutout insets so content
        // is not drawn under them. requestApplyInsets at the end triggers this pass.
        LinearLayout root=column();root.setBackgroundColor(BG);if(Build.VERSION.SDK_INT>=30)root.setOnApplyWindowInsetsListener((v,i)->{Insets s=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());v.setPadding(s.left,s.top,s.right,s.bottom);return i;});setContentView(root);
        LinearLayout top=row();top.setPadding(dp(20),dp(12),dp(12),dp(6));TextView title=text("♥  Дневник давления",21,INK);bold(title);top.addView(title,new LinearLayout.LayoutParams(0,-2,1));top.addView(button("⋮",v->menu(v)));root.addView(top);
        Button add=button("＋  Записать измерение",v->showEditor(null));add.setTextColor(Color.WHITE);add.setBackground(bg(TEAL));LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(-1,dp(54));ap.setMargins(dp(20),dp(8),dp(20),dp(12));root.addView(add,ap);
        ListView list=new ListView(this);list.setDivider(null);list.setClipToPadding(false);list.setPadding(dp(20),0,dp(20),dp(20));
        LinearLayout content=column();TextView scopeTitle=text("ВАШИ ИЗМЕРЕНИЯ",11,MUTED);bold(scopeTitle);content.addView(scopeTitle);
        // Preset buttons end the range today. Button 0 gives today alone, button 1 goes back 6
        // days for 7 days inclusive, and button 2 goes back 29 days for 30 days. Button 3 opens
        // the date pickers instead.
        LinearLayout switcher=row();String[] names={"Сегодня","7 дней","30 дней","Период"};for(int i=0;i<4;i++){final int n=i;Button b=button(names[i],v->{if(n==3){choosePeriod();return;}LocalDate to=LocalDate.now();period=new Period(to.minusDays(n==0?0:n==1?6:29),to);render();});b.setTextSize(12);b.setPadding(0,0,0,0);switcher.addView(b,new LinearLayout.LayoutParams(0,dp(48),1));}content.addView(switcher);TextView range=text(period.from.equals(period.to)?period.from.format(dateFormat):period.from.format(dateFormat)+" — "+period.to.format(dateFormat),17,INK);bold(range);content.addView(range);
        // Sums use long arrays and are rounded once per column. For example, sys values 120 and
        // 125 give 245 / 2 = 122.5, which shows as 123. An empty period shows a dash instead of
        // dividing by zero.
        space(content,12);LinearLayout avg=card();avg.addView(text("Средние за период · "+visible.size()+" измерений",13,MUTED));LinearLayout cells=row();long[] sum=new long[3];for(Reading r:visible){sum[0]+=r.sys;sum[1]+=r.dia;sum[2]+=r.pulse;}String[] labels={"Верхнее","Нижнее","Пульс"};for(int i=0;i<3;i++){LinearLayout cell=column();TextView value=text(visible.isEmpty()?"—":Long.toString(Math.round((double)sum[i]/visible.size())),30,ChartView.COLORS[i]);bold(value);cell.addView(value);cell.addView(text(labels[i],12,MUTED));cell.addView(text(i==2?"уд/мин":"мм рт. ст.",10,MUTED));cells.addView(cell,new LinearLayout.LayoutParams(0,-2,1));}avg.addView(cells);content.addView(avg);space(content,14);
        // Each '●' in the legend is found in turn and coloured with ChartView.COLORS[i], matching
        // the chart lines. The chart is at least the card width: with 10 readings, 26 dp each
        // gives 260 dp (715 px at density 2.75). On a 1080 px screen the width becomes max(1080 −
        // 209, 715) = 871 px. The dp argument is capped at 50000.
        LinearLayout chartCard=card();TextView ct=text("Динамика показателей",17,INK);bold(ct);chartCard.addView(ct);TextView legend=text("● Верхнее   ● Нижнее   ● Пульс",12,MUTED);SpannableString legendText=new SpannableString(legend.getText());String legendRaw=legend.getText().toString();for(int i=0,from=0;i<3;i++){int index=legendRaw.indexOf('●',from);legendText.setSpan(new ForegroundColorSpan(ChartView.COLORS[i]),index,index+1,0);from=index+1;}legend.setText(legendText);chartCard.addView(legend);HorizontalScrollView scroll=new HorizontalScrollView(this);scroll.setFillViewport(true);ChartView chart=new ChartView(this,visible,period.from.equals(period.to));int width=Math.max(getResources().getDisplayMetrics().widthPixels-dp(76),dp(Math.min(50000,Math.max(1,visible.size())*26)));scroll.addView(chart,new ViewGroup.LayoutParams(width,dp(230)));chartCard.addView(scroll);chartCard.addView(text("Каждая точка — отдельное измерение. Давление: мм рт. ст., пульс: уд/мин. График можно прокручивать.",11,MUTED));content.addView(chartCard);space(content,16);TextView historyTitle=text("Записи · сначала новые",17,INK);bold(historyTitle);content.addView(historyTitle);space(content,8);if(visible.isEmpty()){LinearLayout empty=card();empty.addView(text("Пока нет измерений",18,INK));empty.addView(text("Запишите показания вручную или сфотографируйте экран тонометра.",14,MUTED));content.addView(empty);}list.addHeaderView(content,null,false);
        // The list shows visible in reverse order. The header sits at position 0 of the ListView,
        // so clicks subtract getHeaderViewsCount before indexing rows, and clicks on the header
        // are ignored.
        List<Reading> rows=new ArrayList<>(visible);Collections.reverse(rows);list.setAdapter(new BaseAdapter(){public int getCount(){return rows.size();}public Reading getItem(int p){return rows.get(p);}public long getItemId(int p){return p;}public View getView(int p,View v,ViewGroup parent){Reading r=getItem(p);LinearLayout item=column();LinearLayout card=card();card.addView(text(stamp.format(Instant.ofEpochMilli(r.time).atZone(ZoneId.systemDefault())),13,MUTED));TextView v1=text(r.sys+" / "+r.dia+"    ♥ "+r.pulse,25,INK);bold(v1);card.addView(v1);card.addView(text("мм рт. ст.                           уд/мин",11,MUTED));if(!r.note.isEmpty())card.addView(text(r.note,14,MUTED));card.addView(text("Нажмите для изменения",11,TEAL));item.addView(card);space(item,10);return item;}});list.setOnItemClickListener((parent,v,p,id)->{int index=p-list.getHeaderViewsCount();if(index>=0&&index<rows.size())showEditor(rows.get(index));});
        root.addView(list,new LinearLayout.LayoutParams(-1,0,1));root.requestApplyInsets();
    }

    private interface DateChosen { void accept(LocalDate value); }
    /**
     * Chains two date pickers, and the period is built only after both are chosen. An
     * IllegalArgumentException from Period is shown as a toast, and the old period is kept.
     */
    private void choosePeriod(){pickDate("Начало периода",period.from,from->pickDate("Окончание периода",period.to,to->{try{period=new Period(from,to);render();}catch(IllegalArgumentException e){message(e.getMessage());}}));}

    /**
     * DatePickerDialog months start at 0, hence getMonthValue() − 1 going in and m + 1 coming
     * back.
     */
    private void pickDate(String title,LocalDate value,DateChosen next){DatePickerDialog dialog=new DatePickerDialog(this,(p,y,m,day)->next.accept(LocalDate.of(y,m+1,day)),value.getYear(),value.getMonthValue()-1,value.getDayOfMonth());dialog.setTitle(title);dialog.show();}

    /**
     * Numeric fields are single-line and limited to 3 characters, so at most 999. Text fields
     * allow 1000 characters.
     */
    private EditText field(LinearLayout b,String label,int type,String value){TextView t=text(label,13,MUTED);b.addView(t);EditText e=new EditText(this);e.setTextColor(INK);e.setTextSize(20);e.setInputType(type);e.setSingleLine(type==InputType.TYPE_CLASS_NUMBER);e.setText(value);e.setMinHeight(dp(50));e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(type==InputType.TYPE_CLASS_NUMBER?3:1000)});e.setContentDescription(label);b.addView(e,new LinearLayout.LayoutParams(-1,-2));return e;}

    /**
     * The positive and delete buttons are created with null listeners and replaced in
     * onShowListener, so a failed save leaves the dialog open. Only a successful saveEditor or a
     * confirmed delete dismisses it, and the dismiss listener clears editorOpen.
     */
    private void showEditor(Reading original){if(editorOpen)return;editorOpen=true;editId=original==null?UUID.randomUUID().toString():original.id;editTime=original==null?System.currentTimeMillis():original.time;LinearLayout b=column();b.setPadding(dp(20),dp(8),dp(20),dp(16));b.addView(text("Внесите показания или считайте их с фотографии. Перед сохранением сверьте все три числа.",14,MUTED));LinearLayout actions=row();actions.addView(button("Снять тонометр",v->camera()),new LinearLayout.LayoutParams(0,-2,1));actions.addView(button("Из фото",v->pickPhoto()),new LinearLayout.LayoutParams(0,-2,1));b.addView(actions);sysField=field(b,"Верхнее давление · мм рт. ст.",InputType.TYPE_CLASS_NUMBER,original==null?"":Integer.toString(original.sys));diaField=field(b,"Нижнее давление · мм рт. ст.",InputType.TYPE_CLASS_NUMBER,original==null?"":Integer.toString(original.dia));pulseField=field(b,"Пульс · уд/мин",InputType.TYPE_CLASS_NUMBER,original==null?"":Integer.toString(original.pulse));timeButton=button("",v->changeTime());updateTimeButton();b.addView(timeButton);noteField=field(b,"Заметка (необязательно)",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,original==null?"":original.note);noteField.setTextSize(16);noteField.setMaxLines(4);ScrollView scroll=new ScrollView(this);scroll.addView(b);AlertDialog.Builder dialog=new AlertDialog.Builder(this).setTitle(original==null?"Новое измерение":"Изменить измерение").setView(scroll).setPositiveButton("Сохранить",null).setNegativeButton("Отмена",null);if(original!=null)dialog.setNeutralButton("Удалить",null);editor=dialog.create();editor.setOnDismissListener(x->editorOpen=false);editor.setOnShowListener(x->{editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->saveEditor());if(original!=null)editor.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Удалить измерение?").setMessage("Эта запись будет удалена с телефона.").setNegativeButton("Отмена",null).setPositiveButton("Удалить",(ignored,n)->{db.delete(editId);editor.dismiss();render();}).show());});editor.show();}
    private void updateTimeButton(){timeButton.setText("Дата и время: "+stamp.format(Instant.ofEpochMilli(editTime).atZone(ZoneId.systemDefault())));}
    /**
     * Picks the date, then the time. Both are combined in the system zone into editTime, starting
     * from the current value.
     */
    private void changeTime(){ZonedDateTime current=Instant.ofEpochMilli(editTime).atZone(ZoneId.systemDefault());pickDate("Дата измерения",current.toLocalDate(),date->new TimePickerDialog(this,(p,h,m)->{editTime=date.atTime(h,m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();updateTimeButton();},current.getHour(),current.getMinute(),true).show());}

    /**
     * NumberFormatException extends IllegalArgumentException, so it must be caught first to get
     * the "fill all three" message. Times up to 60 s ahead are accepted to allow for clock drift.
     * If the saved day lies outside the period, the period switches to that single day so the
     * entry is visible after render.
     */
    private void saveEditor(){if(busy){message("Дождитесь окончания распознавания");return;}try{Reading r=new Reading(editId,editTime,Integer.parseInt(sysField.getText().toString()),Integer.parseInt(diaField.getText().toString()),Integer.parseInt(pulseField.getText().toString()),noteField.getText().toString().trim());if(r.time>System.currentTimeMillis()+60_000L){message("Измерение не может быть в будущем");return;}db.save(r);editor.dismiss();LocalDate day=Instant.ofEpochMilli(r.time).atZone(ZoneId.systemDefault()).toLocalDate();if(day.isBefore(period.from)||day.isAfter(period.to))period=new Period(day,day);render();message("Измерение сохранено");}catch(NumberFormatException e){message("Заполните все три показателя целыми числами");}catch(IllegalArgumentException e){message(e.getMessage());}catch(SQLException e){message("Не удалось сохранить запись. Проверьте свободное место.");}}

    /**
     * Clears any old capture, then truncates the cache file to empty so cameraResultUri can tell
     * whether the camera wrote to it. The ClipData and grant flags let the camera app write
     * through PHOTO_URI.
     */
    private void camera(){if(busy)return;clearPhoto();try{new FileOutputStream(new File(getCacheDir(),"capture.jpg"),false).close();}catch(IOException e){message("Не удалось подготовить файл для камеры");return;}Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);i.putExtra(MediaStore.EXTRA_OUTPUT,PHOTO_URI);i.setClipData(ClipData.newRawUri("Фото тонометра",PHOTO_URI));i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);try{startActivityForResult(i,PHOTO);}catch(ActivityNotFoundException e){message("Камера недоступна. Выберите готовое фото.");}}
    private void pickPhoto(){if(busy)return;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);try{startActivityForResult(i,PICK);}catch(ActivityNotFoundException e){message("На устройстве нет приложения для выбора фото");}}

    // 4_102_444_800_001L is just past 2100-01-01 UTC, i.e. the whole diary.
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(resultCode!=RESULT_OK){if(requestCode==PHOTO)clearPhoto();return;}if(requestCode==PHOTO||requestCode==PICK){Uri uri=requestCode==PHOTO?cameraResultUri(data):data==null?null:data.getData();if(uri==null){message("Камера не передала полный снимок. Попробуйте ещё раз или выберите «Из фото».");return;}if(requestCode==PHOTO)previewPhoto(uri,null);else recognize(uri);return;}if(data==null||data.getData()==null)return;Uri uri=data.getData();if(requestCode==SAVE_PHOTO){writeOriginalPhoto(uri);return;}if(requestCode==CSV||requestCode==JSON){String prepared=exportData;exportData=null;if(prepared==null)try{prepared=requestCode==CSV?Backup.csv(db.between(period.start(ZoneId.systemDefault()),period.endExclusive(ZoneId.systemDefault())),ZoneId.systemDefault()):Backup.json(db.between(0,4_102_444_800_001L));}catch(Exception e){message("Не удалось подготовить экспорт");return;}String exported=prepared;io.execute(()->{try(OutputStream o=getContentResolver().openOutputStream(uri,"wt")){if(o==null)throw new IOException();o.write(exported.getBytes(StandardCharsets.UTF_8));runOnUiThread(()->message("Файл сохранён"));}catch(IOException|SecurityException e){runOnUiThread(()->message("Не удалось записать файл"));}});return;}if(requestCode==IMPORT){readBackup(uri);}}

    /**
     * Opens the URI three times: for bounds, to decode, and to read the EXIF orientation. Images
     * over 150 million pixels are rejected before any pixels are decoded.
     */
    private Bitmap loadPhoto(Uri uri) throws IOException{
        BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
        try(InputStream in=getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(in,null,bounds);}
        if(bounds.outWidth<=0||bounds.outHeight<=0||(long)bounds.outWidth*bounds.outHeight>150_000_000L)throw new IOException();
        // The sample size doubles until the longest side fits within 2200. For example, 4000×3000
        // gets 4000 > 2200, so 2; then 2000 fits, and it decodes at 2000×1500.
        BitmapFactory.Options options=new BitmapFactory.Options();options.inPreferredConfig=Bitmap.Config.ARGB_8888;options.inPreferredColorSpace=ColorSpace.get(ColorSpace.Named.SRGB);options.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/options.inSampleSize>2200)options.inSampleSize*=2;Bitmap b;try(InputStream in=getContentResolver().openInputStream(uri)){b=BitmapFactory.decodeStream(in,null,options);}if(b==null)throw new IOException();
        int orientation;try(InputStream in=getContentResolver().openInputStream(uri)){if(in==null)throw new IOException();orientation=new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}Matrix m=new Matrix();
        // preScale puts the mirror before the rotation, so TRANSPOSE is a mirror followed by 270°
        // and TRANSVERSE a mirror followed by 90°.
        switch(orientation){case ExifInterface.ORIENTATION_ROTATE_90:m.postRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:m.postRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:m.postRotate(270);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:m.preScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:m.preScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:m.postRotate(270);m.preScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:m.postRotate(90);m.preScale(-1,1);break;default:}
        // createBitmap may return the same object, so the source is recycled only when a new
        // bitmap was made.
        if(m.isIdentity())return b;Bitmap rotated=Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),m,true);if(rotated!=b)b.recycle();return rotated;
    }

    // Prefers the file written through PHOTO_URI; falls back to a URI returned by the camera app.
    private Uri cameraResultUri(Intent data) {
        File temporaryPhoto = new File(getCacheDir(), "capture.jpg");
        if (temporaryPhoto.isFile() && temporaryPhoto.length() > 0) return PHOTO_URI;
        Uri uri = data == null ? null : data.getData();
        // Only content and file schemes are accepted from the camera's returned intent. Any other
        // URI is treated as no photo.
        if (uri == null || (!"content".equals(uri.getScheme()) && !"file".equals(uri.getScheme()))) return null;
        return uri;
    }

    /**
     * Loads the bitmap off the UI thread and then opens the review dialog. The editId captured
     * here lets a result for a closed or different editor be discarded and its bitmap freed.
     */
    private void previewPhoto(Uri uri, float[] selection) {
        if (busy) return;
        busy = true;
        pendingPhotoUri = uri.toString();
        pendingPhotoSelection = selection;
        String id = editId;
        io.execute(() -> {
            try {
                Bitmap photo = loadPhoto(uri);
                runOnUiThread(() -> {
                    if (isDestroyed()) { photo.recycle(); return; }
                    busy = false;
                    // The editor was closed or switched while decoding, so the photo and its cache
                    // file are dropped instead of being shown.
                    if (!editorOpen || !Objects.equals(id, editId)) {
                        photo.recycle();
                        pendingPhotoUri = null;
                        clearPhoto();
                        return;
                    }
                    // The recognise callback drops the bitmap while busy, so overlapping
                    // recognitions cannot start. Closing the dialog clears the pending URI, the
                    // crop and the cache file.
                    photoReview = new PhotoReviewDialog(this, photo, selection,
                            bitmap -> { if (!busy) recognizeBitmap(bitmap, id, photoReview); else bitmap.recycle(); },
                            this::saveOriginalPhoto, () -> {
                                photoReview = null;
                                pendingPhotoUri = null;
                                pendingPhotoSelection = null;
                                clearPhoto();
                            });
                    photoReview.show();
                });
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (isDestroyed()) return;
                    pendingPhotoUri = null;
                    pendingPhotoSelection = null;
                    clearPhoto();
                    message("Не удалось открыть снимок камеры. Попробуйте ещё раз.");
                });
            }
        });
    }

    /**
     * Offers to save the untouched source photo under a name and extension derived from its MIME
     * type. An unknown type is treated as JPEG. The picker result returns as SAVE_PHOTO.
     */
    private void saveOriginalPhoto() {
        if (busy || pendingPhotoUri == null) return;
        try {
            String type = getContentResolver().getType(Uri.parse(pendingPhotoUri));
            if (type == null) type = "image/jpeg";
            String extension = type.equals("image/png") ? ".png" :
                    type.equals("image/webp") ? ".webp" : ".jpg";
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(type)
                    .putExtra(Intent.EXTRA_TITLE, "tonometer-camera-" + LocalDate.now() + extension), SAVE_PHOTO);
        } catch (RuntimeException e) { message("Не удалось открыть сохранение фото"); }
    }

    /**
     * Opens the source on the UI thread before queueing the copy. If execute throws, for example
     * after io has shut down, the stream is closed and the error is rethrown to the outer catch,
     * which resets busy.
     */
    private void writeOriginalPhoto(Uri target) {
        if (pendingPhotoUri == null) {
            message("Снимок уже закрыт. Сделайте фото ещё раз.");
            return;
        }
        try {
            InputStream source = getContentResolver().openInputStream(Uri.parse(pendingPhotoUri));
            if (source == null) throw new IOException();
            busy = true;
            if (photoReview != null) photoReview.busy(true);
            try {
                io.execute(() -> {
                boolean ok = false;
                // Copies the stream in 8 KB chunks. Any failure only sets ok to false, and the
                // message reports the result.
                try (InputStream in = source;
                     OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
                    if (out == null) throw new IOException();
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                    ok = true;
                } catch (IOException | RuntimeException ignored) {
                }
                boolean saved = ok;
                runOnUiThread(() -> {
                    busy = false;
                    if (isDestroyed()) return;
                    if (photoReview != null) photoReview.busy(false);
                    message(saved ? "Исходное фото сохранено. Его можно загрузить для проверки."
                            : "Не удалось сохранить исходное фото");
                });
                });
            } catch (RuntimeException e) {
                source.close();
                throw e;
            }
        } catch (IOException | RuntimeException e) {
            busy = false;
            if (!isDestroyed()) {
                if (photoReview != null) photoReview.busy(false);
                message("Не удалось открыть исходное фото");
            }
        }
    }

    /**
     * Path for picked images: it decodes and goes straight to recognition with no review dialog.
     * It passes null as the dialog, so finishPhotoRecognition may delete the capture.
     */
    private void recognize(Uri uri) {
        if (busy) return;
        busy = true;
        message("Распознаём на телефоне…");
        String id = editId;
        io.execute(() -> {
            try {
                Bitmap photo = loadPhoto(uri);
                runOnUiThread(() -> {
                    if (isDestroyed() || !editorOpen || !Objects.equals(id, editId)) {
                        busy = false;
                        photo.recycle();
                    } else recognizeBitmap(photo, id, null);
                });
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (!isDestroyed()) message("Не удалось открыть фото. Попробуйте другой снимок.");
                });
            }
        });
    }

    /**
     * A result may touch the editor only if the activity is alive, the same reading is still open
     * and, when it came from a review dialog, that dialog is current and showing.
     */
    private boolean canApplyPhoto(String id, PhotoReviewDialog dialog) {
        return !isDestroyed() && editorOpen && Objects.equals(id, editId) &&
                (dialog == null || dialog == photoReview && dialog.isShowing());
    }

    /**
     * Tries PhotoOcr.segments first. An exception or out-of-memory error becomes all zeros, and a
     * zero first value means "not found". Only then does it run the PhotoOcr.process task, parsed
     * by OcrParser. The complete listener always runs finishPhotoRecognition, so busy is reset and
     * the bitmap recycled on success and failure alike.
     */
    private void recognizeBitmap(Bitmap photo, String id, PhotoReviewDialog dialog) {
        busy = true;
        if (dialog != null) dialog.busy(true);
        message("Распознаём на телефоне…");
        io.execute(() -> {
            int[] v;
            try {
                v = PhotoOcr.segments(photo);
            } catch (RuntimeException | OutOfMemoryError ignored) {
                v = new int[3];
            }
            int[] segmented = v;
            runOnUiThread(() -> {
                if (!canApplyPhoto(id, dialog)) {
                    finishPhotoRecognition(photo, dialog);
                    return;
                }
                if (segmented[0] != 0) {
                    acceptPhotoResult(segmented, "", dialog);
                    finishPhotoRecognition(photo, dialog);
                    return;
                }
                PhotoOcr.process(photo)
                        .addOnSuccessListener(text -> {
                            if (canApplyPhoto(id, dialog)) {
                                acceptPhotoResult(OcrParser.parse(text.getText()), text.getText(), dialog);
                            }
                        })
                        .addOnFailureListener(error -> {
                            if (canApplyPhoto(id, dialog)) showOcrFailure(error);
                        })
                        .addOnCompleteListener(done -> finishPhotoRecognition(photo, dialog));
            });
        });
    }

    private void acceptPhotoResult(int[] value, String source, PhotoReviewDialog dialog) {
        // The review dialog closes only when numbers were found, so after a miss the user can
        // tighten the crop and retry.
        if (value[0] != 0 && dialog != null) dialog.dismiss();
        showOcrResult(value, source);
    }

    private void finishPhotoRecognition(Bitmap photo, PhotoReviewDialog dialog) {
        busy = false;
        if (!photo.isRecycled()) photo.recycle();
        if (!isDestroyed() && dialog != null && dialog == photoReview) dialog.busy(false);
        // With no dialog and no pending photo, nothing still needs the capture file, so it is
        // removed.
        if (dialog == null && pendingPhotoUri == null) clearPhoto();
    }

    /**
     * Fields are overwritten only on success. The failure dialog shows at most 1000 characters of
     * the recognised text.
     */
    private void showOcrResult(int[] value, String text) { if(value[0]!=0){sysField.setText(Integer.toString(value[0]));diaField.setText(Integer.toString(value[1]));pulseField.setText(Integer.toString(value[2]));}new AlertDialog.Builder(this).setTitle(value[0]==0?"Проверьте фото":"Сверьте с тонометром").setMessage(value[0]==0?"Не удалось однозначно определить три показателя. Ничего не сохранено. Если открыт просмотр фото, выделите экран тонометра плотнее и повторите распознавание.\n\nРаспознанный текст:\n"+(text.isEmpty()?"Числа не найдены":text.substring(0,Math.min(1000,text.length()))):"Предварительно: "+value[0]+" / "+value[1]+", пульс "+value[2]+". Сверьте все три числа с тонометром, исправьте при необходимости и нажмите «Сохранить».").setPositiveButton("Проверю",null).show(); }

    private void clearPhoto() {
        // If the file cannot be deleted now, it is marked for deletion at exit. The URI grants
        // given to the camera are revoked either way.
        File photo=new File(getCacheDir(),"capture.jpg");if(photo.exists()&&!photo.delete())photo.deleteOnExit();revokeUriPermission(PHOTO_URI,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Item ids match the array index. Id 3 falls to the default branch and opens about().
     */
    private void menu(View anchor){PopupMenu m=new PopupMenu(this,anchor);String[] names={"Экспорт периода в CSV","Сохранить весь дневник (JSON)","Восстановить из JSON","О приложении и данных","Проверить распознавание"};for(int i=0;i<5;i++)m.getMenu().add(0,i,i,names[i]);m.setOnMenuItemClickListener(item->{switch(item.getItemId()){case 0:export(false);break;case 1:export(true);break;case 2:importBackup();break;case 4:testOcr();break;default:about();}return true;});m.show();}
    /**
     * A full export takes every reading through the wide time bound, while CSV covers only the
     * readings now shown. The prepared text waits in exportData until the picker returns.
     */
    private void export(boolean full){try{exportData=full?Backup.json(db.between(0,4_102_444_800_001L)):Backup.csv(visible,ZoneId.systemDefault());startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(full?"application/json":"text/csv").putExtra(Intent.EXTRA_TITLE,"pressure-"+LocalDate.now()+(full?".json":".csv")),full?JSON:CSV);}catch(Exception e){message("Не удалось подготовить экспорт");}}
    private void importBackup(){new AlertDialog.Builder(this).setTitle("Восстановление дневника").setMessage("Будут добавлены записи из JSON. Существующие записи останутся, одинаковые ID пропускаются. Выбирайте только свой файл дневника.").setNegativeButton("Отмена",null).setPositiveButton("Выбрать файл",(x,y)->{try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"),IMPORT);}catch(ActivityNotFoundException e){message("Выбор файлов недоступен");}}).show();}
    /**
     * Reads at most 20 MiB, failing before the buffer grows past that. Parsing happens on io. The
     * merge runs on io only after the user confirms, and its count of added rows is shown. Any
     * parse or read error gives one generic message.
     */
    private void readBackup(Uri uri){io.execute(()->{try(InputStream in=getContentResolver().openInputStream(uri);ByteArrayOutputStream buffer=new ByteArrayOutputStream()){if(in==null)throw new IOException();byte[] chunk=new byte[8192];for(int read;(read=in.read(chunk))!=-1;){if(buffer.size()+read>20*1024*1024)throw new IOException();buffer.write(chunk,0,read);}List<Reading> rows=Backup.parse(buffer.toString("UTF-8"));runOnUiThread(()->{if(isDestroyed())return;new AlertDialog.Builder(this).setTitle("Добавить "+rows.size()+" записей?").setMessage("Текущие записи не будут заменены.").setNegativeButton("Отмена",null).setPositiveButton("Добавить",(x,y)->io.execute(()->{try{int count=db.merge(rows);runOnUiThread(()->{if(!isDestroyed()){render();message("Добавлено: "+count+". Выберите период для просмотра.");}});}catch(RuntimeException e){runOnUiThread(()->message("Не удалось восстановить дневник; изменения отменены"));}})).show();});}catch(Exception e){runOnUiThread(()->{if(!isDestroyed())message("Файл повреждён, слишком большой или имеет неверный формат");});}});}

    private void showOcrFailure(Throwable failure) {
        new AlertDialog.Builder(this).setTitle("Сбой движка распознавания").setMessage("Фото открыто, но обработка завершилась ошибкой. Это не означает, что нужно снова фотографировать.\n\nКод: " + OcrFailure.code(failure) + "\n\nВ меню ⋮ выберите «Проверить распознавание»: тест не использует ваши фотографии. Если ошибка повторится, сообщите код из этого окна.").setPositiveButton("Понятно", null).show();
    }

    /**
     * Runs recognition on a built-in test image and expects 120 / 80 and pulse 70. busy is cleared
     * and the image recycled in the complete listener, whatever the outcome.
     */
    private void testOcr(){if(busy){message("Дождитесь завершения обработки");return;}busy=true;Bitmap test=PhotoOcr.testImage();message("Проверяем встроенное распознавание…");PhotoOcr.process(test).addOnSuccessListener(text->{if(isDestroyed())return;int[] value=OcrParser.parse(text.getText());new AlertDialog.Builder(this).setTitle((value[0]==120&&value[1]==80&&value[2]==70)?"Движок работает":"Проверка не пройдена").setMessage((value[0]==120&&value[1]==80&&value[2]==70)?"Тестовые числа 120 / 80, пульс 70 прочитаны на телефоне. Если показания тонометра не читаются, нужен пример снимка для проверки обработки его экрана.":"Движок запустился, но контрольные числа не прочитаны. Код: OCR-CONTROL.").setPositiveButton("Понятно",null).show();}).addOnFailureListener(failure->{if(!isDestroyed())showOcrFailure(failure);}).addOnCompleteListener(done->{busy=false;test.recycle();});}
    /**
     * Shows a fixed information dialog; it reads and changes no state.
     */
    private void about(){new AlertDialog.Builder(this).setTitle("Дневник давления · 1.0.5").setMessage("Записи хранятся только в закрытой базе приложения на этом телефоне. Аккаунт и интернет не нужны. Снимки обрабатываются локально ML Kit и не отправляются на сервер; временное фото камеры удаляется после обработки. Доступ к сети в приложении отключён.\n\nСохраняйте дневник в JSON для переноса на другой телефон. CSV содержит выбранный период. Экспортированные файлы содержат ваши данные — выбирайте место сохранения самостоятельно. При удалении приложения локальные записи удалятся.\n\nРаспознавание может ошибаться, особенно на сегментных экранах и при бликах. Приложение ведёт записи и не ставит диагнозов.\n\nML Kit: Google APIs Terms of Service и ML Kit Terms. Подробности: https://developers.google.com/ml-kit/terms\n\nСкачать обновления: https://downloads.example").setPositiveButton("Понятно",null).show();}
    private void message(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
    /**
     * The capture file is removed only when finishing, so a configuration change keeps the pending
     * photo that onCreate reloads. The review dialog is detached first, and the executor is shut
     * down last.
     */
    @Override protected void onDestroy(){super.onDestroy();if(photoReview!=null){photoReview.detach();photoReview=null;}if(isFinishing())clearPhoto();io.shutdown();}
}
