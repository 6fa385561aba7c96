/*
 * Edits are held in the views and only reach the template and storage when saveTemplate runs, with
 * two exceptions beyond the checkboxes: a color chosen in the picker goes straight into the
 * template, and a newly picked or cleared logo lives only in logoButton's tag until save.
 * onViewInflated looks up every view, then builds the template from dataStore and database2, then
 * sets up the color picker, then fills the views, and each later step needs the earlier ones. The
 * host activity, if it implements TemplateListener, receives save and cancel events. Camera,
 * gallery and permission results come back through the fragment callbacks and are handed to
 * PhotoPickerHelper, which reports the chosen image to onLogoPicked.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fourmob.colorpicker.ColorPickerDialog;
import com.fourmob.colorpicker.ColorPickerSwatch;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.activity.TagListActivity;
import com.obtanor.atworkseries.doctor_v2.ui.helper.PhotoPickerHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.GlideProvider;

/**
 * Edits one report layout template (AppSettings). populateFields copies it into the views
 * and saveTemplate copies the views back. The two checkboxes are the exception: they write to the
 * template as soon as they change.
 */
public class CustomTabTemplateFragment extends ViewStubFragment {
    /**
     * Its progress is the logo size as a whole percent, shown in logoSizeText and stored as a
     * string by saveTemplate.
     */
    private AppCompatSeekBar logoSizeSeek;
    private TextView logoSizeText;
    private View logoSizeLayout;
    private TextView footerText;
    private CheckBox showFooterCheck;
    private CheckBox showSignatureCheck;
    private EditText signatureLabel;
    private TextView nameLabel;
    private TextView addressLabel;
    private TextView ageLabel;
    private TextView dateLabel;
    private TextView mdLabel;
    private ColorPickerDialog colorPicker;
    /**
     * Built in onViewInflated and read by every listener, so no listener may fire before that
     * assignment.
     */
    private AppSettings template;
    private Spinner fontSizeSpinner;
    private EditText headerBox1;
    private EditText headerBox2;
    private EditText headerBox3;
    private EditText footerRow1;
    private EditText footerRow2;
    private EditText footerRow3;
    private EditText labelFooterRow1;
    private EditText labelFooterRow2;
    private EditText labelFooterRow3;
    /**
     * Its tag, not the template, holds the pending logo file path: a path string when a logo is
     * set, otherwise null.
     */
    private Button logoButton;
    private EditText companyTitle;
    private EditText companyDetails;
    private ImageView logoImage;
    private View colorView;
    /**
     * Set only in onAttach when the host implements TemplateListener, otherwise it stays null.
     */
    private TemplateListener listener;
    private PhotoPickerHelper imagePicker;
    private View signatureSizeLayout;
    private TextView signatureSizeText;
    private AppCompatSeekBar signatureSizeSeek;
    private ImageView signatureImage;

    /**
     * Only the Yes button resets the template, while No passes a null listener and just closes the
     * dialog.
     */
    private void showResetDialog() {
        AppUtils.createAlertDialogBuilder(getContext())
                .setTitle(R.string.title_reset_to_app_default)
                .setMessage(R.string.msg_are_you_sure)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                resetTemplate();
            }
        }).create().show();
    }

    /**
     * Creates the picker once, preselecting the template's current color, so it must run after
     * template is assigned.
     */
    private void setupColorPicker() {
        colorPicker = new ColorPickerDialog();
        int currentColor = Color.parseColor(template.getColor());
        TypedArray typedArray = getResources().obtainTypedArray(R.array.mdcolor_random);
        int[] colors = new int[typedArray.length()];
        for (int i = 0 ; i < typedArray.length() ; i++) {
            // An entry in the palette array that does not resolve to a color falls back to the
            // template's current color.
            colors[i] = typedArray.getColor(i, currentColor);
        }
        // The TypedArray is recycled right after its colors are copied out.
        typedArray.recycle();
        colorPicker.initialize(R.string.title_pick_a_color, colors, currentColor, 4, 2);
        colorPicker.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // drop the alpha byte to store the color as #RRGGBB
                String asString = "#" + Integer.toHexString(color).substring(2);
                // For example, opaque 0xFF3366CC gives toHexString "ff3366cc", then substring(2)
                // "3366cc", stored as "#3366cc".
                template.setColor(asString);
                colorView.setBackgroundColor(color);
            }
        });
    }

    /**
     * Used on first inflate and again after a reset, so every value shown, including both seek bar
     * listeners, is set up again here.
     */
    private void populateFields() {
        companyTitle.setText(template.getHeaderTitle());
        companyDetails.setText(template.getHeaderText());

        String imagePath = template.getLogo();
        // An empty logo path is stored in the tag as null, so later checks only have to deal with
        // null or a real path.
        logoButton.setTag(AppUtils.isEmpty(imagePath) ? null : imagePath);
        if (!AppUtils.isEmpty(imagePath)) {
            Drawable asDrawable = AppUtils.loadDrawable(getContext(), imagePath);
            // Disk and memory caching are both turned off, so Glide decodes the image again each
            // time instead of reusing a cached copy.
            GlideProvider.withFragment(this)
                    .load(asDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logoImage);
        } else {
            // Clearing the image matters after a reset to a template with no logo, which would
            // otherwise leave the old picture showing.
            logoImage.setImageDrawable(null);
        }

        // The signature image (Base64 co_sign) comes from dataStore, not the template. When the path is empty the
        // view is left as it was, while the logo view is cleared.
        String signaturePath = dataStore.getSign();
        if (!AppUtils.isEmpty(signaturePath)) {
            Drawable asDrawable = AppUtils.base64ToDrawable(getContext(), signaturePath);
            GlideProvider.withFragment(this)
                    .load(asDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(signatureImage);
        }

        headerBox1.setText(template.getHeadBox1());
        headerBox2.setText(template.getHeadBox2());
        headerBox3.setText(template.getHeadBox3());
        footerRow1.setText(template.getFootRow1());
        footerRow2.setText(template.getFootRow2());
        footerRow3.setText(template.getFootRow3());
        labelFooterRow1.setText(template.getLabelFootRow1());
        labelFooterRow2.setText(template.getLabelFootRow2());
        labelFooterRow3.setText(template.getLabelFootRow3());

        signatureLabel.setText(template.getLabelSignature());
        nameLabel.setText(template.getLabelPatient());
        addressLabel.setText(template.getLabelAddress());
        ageLabel.setText(template.getLabelDob());
        dateLabel.setText(template.getLabelDate());
        mdLabel.setText(template.getLabelMd());
        footerText.setText(template.getFooter());
        showFooterCheck.setChecked(template.isShowFooter());
        showSignatureCheck.setChecked(template.isShowSignature());

        String color = template.getColor();
        // Color.parseColor throws IllegalArgumentException when the stored color string cannot be
        // parsed.
        colorView.setBackgroundColor(Color.parseColor(color));

        String fontSize = template.getFontSize();
        // Position 11 is used when no option equals the stored size; if several entries match, the
        // loop keeps the last one.
        int fontIndex = 11;
        String[] allSizes = getResources().getStringArray(R.array.entries_font_size_options);
        for (int i = 0; i < allSizes.length ; i++) {
            if (allSizes[i].equals(fontSize)) {
                fontIndex = i;
            }
        }
        fontSizeSpinner.setSelection(fontIndex);

        String logoSizePercent = template.getLogoSize();

        // The listener is attached before setProgress below, so that call can update the percent
        // label through onProgressChanged.
        logoSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                logoSizeText.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The parsed double is truncated by the int cast, so a stored "80.7" gives progress 80.
        int logoPercent = (int)AppUtils.parseDoubleOrZero(logoSizePercent);
        logoSizeSeek.setProgress(logoPercent);

        String signatureSizePercent = template.getSignSize();

        signatureSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                signatureSizeText.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        int signaturePercent = (int)AppUtils.parseDoubleOrZero(signatureSizePercent);
        signatureSizeSeek.setProgress(signaturePercent);

        // This runs after the tag was set above, so the logo image and size row follow the logo
        // just loaded.
        updateLogoVisibility();
    }

    /**
     * The new path goes only into the tag and reaches the template in saveTemplate; the preview is
     * loaded from the Uri itself, not from the resolved path.
     */
    private void onLogoPicked(Uri imageUri) {
        String path = AppUtils.getPathFromUri(getContext(), imageUri);
        logoButton.setTag(path);
        updateLogoVisibility();
        GlideProvider.withFragment(this)
                .load(imageUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(logoImage);
    }

    /**
     * Only the pending state is cleared; saveTemplate later writes null as the template's logo.
     */
    private void clearLogo() {
        logoButton.setTag(null);
        logoImage.setImageDrawable(null);
        updateLogoVisibility();
    }

    /**
     * After the reset the views are filled again, so they show the reset values straight away.
     */
    private void resetTemplate() {
        template.reset();
        populateFields();
    }

    /**
     * Copies every view back into the template in one pass and then calls template.save.
     */
    private void saveTemplate() {
        String logoPath = (String)logoButton.getTag();
        // An empty tag path is written as null, in the same way populateFields reads it.
        String logoValue = AppUtils.isEmpty(logoPath) ? null : logoPath;
        template.setLogo(logoValue);
        template.setHeaderTitle(companyTitle.getText().toString());
        template.setHeaderText(companyDetails.getText().toString());

        template.setShowFooter(showFooterCheck.isChecked());
        template.setShowSignature(showSignatureCheck.isChecked());
        template.setLabelSignature(signatureLabel.getText().toString());
        template.setFooter(footerText.getText().toString());

        template.setHeadBox1(headerBox1.getText().toString());
        template.setHeadBox2(headerBox2.getText().toString());
        template.setHeadBox3(headerBox3.getText().toString());
        template.setFootRow1(footerRow1.getText().toString());
        template.setFootRow2(footerRow2.getText().toString());
        template.setFootRow3(footerRow3.getText().toString());
        template.setLabelFootRow1(labelFooterRow1.getText().toString());
        template.setLabelFootRow2(labelFooterRow2.getText().toString());
        template.setLabelFootRow3(labelFooterRow3.getText().toString());

        template.setLabelSignature(signatureLabel.getText().toString());
        template.setLabelPatient(nameLabel.getText().toString());
        template.setLabelAddress(addressLabel.getText().toString());
        template.setLabelDob(ageLabel.getText().toString());
        template.setLabelDate(dateLabel.getText().toString());
        template.setLabelMd(mdLabel.getText().toString());

        // The selected item is the option string itself, the same text populateFields compares
        // when it picks the spinner position.
        String fontOptionValue = (String)fontSizeSpinner.getSelectedItem();
        template.setFontSize(fontOptionValue);

        // Progress is stored as a decimal string, for example 80 becomes "80", and is read back
        // with AppUtils.parseDoubleOrZero.
        String logoSize = logoSizeSeek.getProgress() + "";
        template.setLogoSize(logoSize);

        String signatureSize = signatureSizeSeek.getProgress() + "";
        template.setSignSize(signatureSize);

        // The toast and onSaved both sit inside the listener check, so with no listener a save is
        // silent, and onSaved runs even when save returns false.
        boolean saved = template.save();
        if (listener != null) {
            AppUtils.showShortToast(getContext(), getString(saved ? R.string.msg_success_saved : R.string.msg_failed_to_save));
            listener.onSaved();
        }
    }

    /**
     * Any earlier dialog under the tag "colorpicker" is removed in the same transaction before the
     * single picker instance is shown again.
     */
    private void showColorPicker() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment previous = getFragmentManager().findFragmentByTag("colorpicker");
        if (previous != null) {
            transaction.remove(previous);
        }
        // The transaction is added to the back stack, so popping the back stack removes the dialog
        // again.
        transaction.addToBackStack(null);
        colorPicker.show(transaction, "colorpicker");
    }

    /**
     * Driven only by the tag: for example, a tag of "/sdcard/logo.png" shows both the image and
     * the size row, while null hides both.
     */
    private void updateLogoVisibility() {
        String logo = (String)logoButton.getTag();
        boolean showLogo = !AppUtils.isEmpty(logo);
        logoImage.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        logoSizeLayout.setVisibility(showLogo ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the camera, gallery and delete menu each time the logo button is tapped, anchored to
     * that button.
     */
    private void showLogoMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_customtab_logo_actions, menu);
        // Delete is offered based on the pending logo path held in the tag.
        String logo = (String)logoButton.getTag();
        MenuItem delimageItem = menu.findItem(R.id.menu_picture_delete);
        if (delimageItem != null) {
            // The null check keeps this working if the menu resource has no delete item.
            delimageItem.setVisible(!AppUtils.isEmpty(logo));
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_picture_new:
                        // Camera and gallery results come back through onActivityResult and then
                        // PhotoPickerHelper, which ends in onLogoPicked.
                        imagePicker.launchCamera();
                        break;

                    case R.id.menu_picture_select:
                        imagePicker.pickFromGallery();
                        break;

                    case R.id.menu_picture_delete:
                        clearLogo();
                        break;
                }
                return false;
            }
        });

        popupMenu.show();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_customtab_template;
    }

    /**
     * Views are looked up first, then the template, then setupColorPicker and populateFields, and
     * these last two need both.
     */
    @Override
    protected void onViewInflated(View container, Bundle savedInstanceState) {
        companyTitle = (EditText)container.findViewById(R.id.txt_company_title);
        companyDetails = (EditText)container.findViewById(R.id.txt_company_details);
        logoImage = (ImageView)container.findViewById(R.id.img_company_logo);
        logoButton = (Button)container.findViewById(R.id.btn_company_logo);
        logoSizeSeek = (AppCompatSeekBar)container.findViewById(R.id.seek_company_logo_size);
        logoSizeText = (TextView)container.findViewById(R.id.txt_company_logo_size);
        logoSizeLayout = container.findViewById(R.id.lyt_logo_size);

        signatureSizeSeek = (AppCompatSeekBar)container.findViewById(R.id.seek_signature_size);
        signatureSizeText = (TextView)container.findViewById(R.id.txt_signature_size);
        signatureSizeLayout = container.findViewById(R.id.lyt_signature_size);
        signatureImage = (ImageView)container.findViewById(R.id.img_signature);

        colorView = container.findViewById(R.id.color_view);
        fontSizeSpinner = (Spinner)container.findViewById(R.id.spinner_font_size);

        headerBox1 = (EditText)container.findViewById(R.id.txt_header_box_1);
        headerBox2 = (EditText)container.findViewById(R.id.txt_header_box_2);
        headerBox3 = (EditText)container.findViewById(R.id.txt_header_box_3);

        footerRow1 = (EditText)container.findViewById(R.id.txt_footer_row_1);
        footerRow2 = (EditText)container.findViewById(R.id.txt_footer_row_2);
        footerRow3 = (EditText)container.findViewById(R.id.txt_footer_row_3);

        labelFooterRow1 = (EditText)container.findViewById(R.id.txt_label_footer_row_1);
        labelFooterRow2 = (EditText)container.findViewById(R.id.txt_label_footer_row_2);
        labelFooterRow3 = (EditText)container.findViewById(R.id.txt_label_footer_row_3);

        // The helper is created with this fragment, and its listener sends each chosen image to
        // onLogoPicked.
        imagePicker = PhotoPickerHelper.create(this, new PhotoPickerHelper.ImageSelectedListener() {
            @Override
            public void onImageSelected(Uri imageUri) {
                onLogoPicked(imageUri);
            }
        });

        footerText = (TextView)container.findViewById(R.id.txt_footer_text);
        showFooterCheck = (CheckBox) container.findViewById(R.id.check_show_footer);
        // Writes to the template right away, and it also fires when populateFields calls
        // setChecked.
        showFooterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                template.setShowFooter(checked);
            }
        });

        showSignatureCheck = (CheckBox)container.findViewById(R.id.check_show_signature);
        // Because populateFields calls setChecked, a template that shows the signature on a device
        // without the full version or signature support gets the box unticked and the alert shown
        // when it loads.
        showSignatureCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // the signature can only be turned on when the feature is available
                if (checked && !AppPrefs.isFullVersion(getActivity()) &&
                        !AppPrefs.isSignatureEnabled(getActivity())) {
                    // Unticking here calls this listener again with checked false, which takes the
                    // else branch and writes false to the template.
                    showSignatureCheck.setChecked(false);
                    AppUtils.showAlert(getActivity(),
                            getString(R.string.title_enable_signature));
                } else {
                    template.setShowSignature(checked);
                }
            }
        });

        signatureLabel = (EditText)container.findViewById(R.id.txt_label_signature);
        nameLabel = (TextView)container.findViewById(R.id.txt_label_name);
        addressLabel = (TextView)container.findViewById(R.id.txt_label_address);
        ageLabel = (TextView)container.findViewById(R.id.txt_label_age);
        dateLabel = (TextView)container.findViewById(R.id.txt_label_date);
        mdLabel = (TextView)container.findViewById(R.id.txt_label_md);

        // The checkbox listeners above read template only when they fire, and the first time is in
        // populateFields, after this assignment.
        template = AppSettings.create(getContext(), dataStore, database2, false);

        container.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        container.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetDialog();
            }
        });

        container.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTemplate();
            }
        });

        container.findViewById(R.id.btn_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });

        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoMenu(view);
            }
        });

        setupColorPicker();
        populateFields();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets PhotoPickerHelper handle its own camera and gallery results; other
        // request codes are passed to it as well.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host is not a TemplateListener, the cancel button does nothing and saves show no
        // toast.
        if (context instanceof TemplateListener) {
            listener = (TemplateListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's options menu would not be created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tpl_print_custom_tab, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveTemplate();
            return true;
        } else if (item.getItemId() == R.id.menu_reset) {
            showResetDialog();
            return true;
        } else if (item.getItemId() == R.id.menu_tags) {
            Intent intent = new Intent(getActivity(), TagListActivity.class);
            // The result for request code 1 comes back to onActivityResult, which passes it on to
            // imagePicker.
            startActivityForResult(intent, 1);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the helper can go on with a camera or gallery request after a permission
        // prompt.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The host activity implements this to learn when a save has happened or the user has
     * cancelled.
     */
    public interface TemplateListener {
        void onSaved();
        void onCancel();
    }
}
