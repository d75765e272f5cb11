/*
 * Modal dialog wrapping a PhotoCropView with instructions, rotate and save-original buttons, and
 * Recognise, Whole photo and Cancel actions. Recognise passes the cropped bitmap to onCrop without
 * closing the dialog, so the caller can run recognition and call busy() meanwhile. The dialog
 * takes ownership of the given bitmap and recycles it together with the crop view's rotated copies
 * when dismissed. A normal dismissal also runs onDismissed; detach() closes the dialog without
 * running it.
 */
package ru.garnotra.pressure;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

/** Modal step to review, rotate and crop a photo before recognition. */
public final class PhotoReviewDialog extends AlertDialog {
    private final PhotoCropView cropView;
    private final Button rotate;
    private final Button export;
    private final Bitmap image;

    public PhotoReviewDialog(Activity activity, Bitmap image, float[] selection,
            Consumer<Bitmap> onCrop, Runnable onSave, Runnable onDismissed) {
        super(activity);
        this.image = image;
        cropView = new PhotoCropView(activity, image);
        // Restores an earlier selection and turn count, for example after the activity is
        // recreated.
        cropView.selection(selection);
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16f * density);
        column.setPadding(pad, 0, pad, 0);
        TextView instruction = new TextView(activity);
        instruction.setText("Проверьте фото, полученное от камеры. Обведите пальцем экран так, "
                + "чтобы в рамке остались верхнее и нижнее давление и пульс. "
                + "Затем нажмите «Распознать».");
        instruction.setTextSize(14f);
        column.addView(instruction);
        // Screen height in dp minus 260 for the rest of the dialog, clamped to 180..340 dp; an 800
        // dp screen gives 540, so the crop view is 340 dp tall.
        int available = (int) (activity.getResources().getDisplayMetrics().heightPixels / density) - 260;
        column.addView(cropView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (Math.max(180, Math.min(340, available)) * density)));
        rotate = new Button(activity);
        rotate.setText("Повернуть на 90°");
        rotate.setAllCaps(false);
        rotate.setOnClickListener(ignored -> cropView.rotate());
        column.addView(rotate);
        export = new Button(activity);
        export.setText("Сохранить исходное фото");
        export.setAllCaps(false);
        export.setOnClickListener(ignored -> onSave.run());
        column.addView(export);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);
        setView(scroll);
        setTitle("Фото перед распознаванием");
        // Placeholder listeners; the real handlers are set on show so these buttons do not dismiss the dialog.
        setButton(BUTTON_POSITIVE, "Распознать", (dialog, which) -> { });
        setButton(BUTTON_NEUTRAL, "Весь снимок", (dialog, which) -> { });
        setButton(BUTTON_NEGATIVE, "Отмена", (dialog, which) -> dismiss());
        setOnShowListener(ignored -> {
            // Replaced after show because a listener set here does not dismiss the dialog, unlike
            // the handler given to setButton.
            getButton(BUTTON_POSITIVE).setOnClickListener(view -> {
                try { onCrop.accept(cropView.crop()); }
                catch (OutOfMemoryError | RuntimeException exception) {
                    Toast.makeText(activity, "Не удалось подготовить область фото. "
                            + "Выберите меньшую область.", Toast.LENGTH_LONG).show();
                }
            });
            // Whole photo only resets the selection; the rotation is kept.
            getButton(BUTTON_NEUTRAL).setOnClickListener(view -> cropView.reset());
        });
        // Recycles the bitmaps before telling the caller, so onDismissed must not use the original
        // image.
        setOnDismissListener(ignored -> { dispose(); onDismissed.run(); });
    }

    public float[] selection() { return cropView.selection(); }

    public void selection(float[] selection) { cropView.selection(selection); }

    /**
     * getButton returns the buttons only after the dialog has been shown, so this is meant for a
     * visible dialog.
     */
    public void busy(boolean busy) {
        getButton(BUTTON_POSITIVE).setEnabled(!busy);
        getButton(BUTTON_NEUTRAL).setEnabled(!busy);
        export.setEnabled(!busy);
        rotate.setEnabled(!busy);
        cropView.setEnabled(!busy);
    }

    /**
     * The listener is cleared first so dismiss() does not run onDismissed; dispose() is then
     * called directly.
     */
    public void detach() { setOnDismissListener(null); dismiss(); dispose(); }

    private void dispose() {
        cropView.dispose();
        // The isRecycled check matters because the crop view may already have recycled its own
        // copy while this recycles the original.
        if (!image.isRecycled()) image.recycle();
    }
}
