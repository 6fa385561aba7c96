/*
 * Lets the user edit an invoice template: company title and details, memo, accent color, logo and
 * logo size, the show-balance flag, and the captions for labels, line columns and totals. After
 * inflation, onViewInflated looks up the views and creates the InvoiceSettings model and the photo
 * picker, and bindInvoiceData then copies model values into the views. Text edits stay in the
 * views until saveInvoice copies every view back into the model and calls save(). The color choice
 * and the show-balance checkbox write to the model as soon as they change. A picked logo is held
 * as a Base64 string in the logo button's tag between picking and saving, and cancel and save are
 * reported to a host activity implementing InvoiceTemplateListener.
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
import com.obtanor.atworkseries.doctor_v2.ui.helper.PhotoPickerHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.GlideProvider;

public class InvoiceTemplateFragment extends ViewStubFragment {

    //controls
    private EditText companyTitleInput;
    private EditText companyDetailsInput;
    private EditText memoInput;
    private View colorView;
    private CheckBox checkShowBalance;
    private ImageView logoImage;
    private Button logoButton;
    private AppCompatSeekBar logoSizeSeekBar;
    private TextView logoSizeText;
    private View logoSizeLayout;

    private TextView labelInvoice;
    private TextView labelInvoiceNo;
    private TextView labelInvoiceDate;
    private TextView labelInvoiceTotal;
    private TextView labelBillTo;
    private TextView labelRemarks;

    private TextView lineDescription;
    private TextView lineQuantity;
    private TextView linePrice;
    private TextView lineDiscount;
    private TextView lineTax;
    private TextView lineTotal;

    private TextView totalSubtotal;
    private TextView totalDiscount;
    private TextView totalTax;
    private TextView totalTotal;
    private TextView totalPaid;
    private TextView totalBalance;

    //dialogs
    private ColorPickerDialog colorPickerDialog;

    //helpers
    private InvoiceTemplateListener listener;
    /**
     * Created in onViewInflated; activity and permission results are forwarded to it below, and it
     * hands a chosen image back through onLogoPicked.
     */
    private PhotoPickerHelper logoPicker;
    /**
     * Model that every bind, reset and save goes through; it is null until onViewInflated assigns
     * it, so nothing that reads it may run earlier.
     */
    private InvoiceSettings templateStore;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_invoice_template;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        companyTitleInput = (EditText) view.findViewById(R.id.txt_company_title);
        companyDetailsInput = (EditText) view.findViewById(R.id.txt_company_details);
        memoInput = (EditText) view.findViewById(R.id.txt_memo_text);
        colorView = view.findViewById(R.id.color_view);

        //show balance
        checkShowBalance = view.findViewById(R.id.check_show_balance);
        // Registered before templateStore is assigned, which works because the first setChecked
        // call comes from bindInvoiceData after the model exists; from then on each toggle updates
        // the model at once.
        checkShowBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                templateStore.setShowBalanceDue(isChecked);
            }
        });

        //logo stuff
        logoImage = (ImageView) view.findViewById(R.id.img_company_logo);
        logoButton = (Button) view.findViewById(R.id.btn_company_logo);
        logoSizeSeekBar = (AppCompatSeekBar) view.findViewById(R.id.seek_company_logo_size);
        logoSizeText = (TextView) view.findViewById(R.id.txt_company_logo_size);
        logoSizeLayout = view.findViewById(R.id.lyt_logo_size);

        // The picker is given this fragment so it can start camera or gallery requests whose
        // results come back through this fragment's callbacks.
        logoPicker = PhotoPickerHelper.create(this, new PhotoPickerHelper.ImageSelectedListener() {
            @Override
            public void onImageSelected(Uri imageUri) {
                onLogoPicked(imageUri);
            }
        });

        labelInvoice = (TextView) view.findViewById(R.id.txt_label_invoice);
        labelInvoiceNo = (TextView) view.findViewById(R.id.txt_label_invoice_no);
        labelInvoiceDate = (TextView) view.findViewById(R.id.txt_label_invoice_date);
        labelInvoiceTotal = (TextView) view.findViewById(R.id.txt_label_invoice_total);
        labelBillTo = (TextView) view.findViewById(R.id.txt_label_billto);
        labelRemarks = (TextView) view.findViewById(R.id.txt_label_remarks);

        lineDescription = (TextView) view.findViewById(R.id.txt_line_description);
        lineQuantity = (TextView) view.findViewById(R.id.txt_line_quantity);
        linePrice = (TextView) view.findViewById(R.id.txt_line_price);
        lineDiscount = (TextView) view.findViewById(R.id.txt_line_discount);
        lineTax = (TextView) view.findViewById(R.id.txt_line_tax);
        lineTotal = (TextView) view.findViewById(R.id.txt_line_total);

        totalSubtotal = (TextView) view.findViewById(R.id.txt_total_subtotal);
        totalDiscount = (TextView) view.findViewById(R.id.txt_total_discount);
        totalTax = (TextView) view.findViewById(R.id.txt_total_tax);
        totalTotal = (TextView) view.findViewById(R.id.txt_total_total);
        totalPaid = (TextView) view.findViewById(R.id.txt_total_paid);
        totalBalance = (TextView) view.findViewById(R.id.txt_total_balance);

        //model
        templateStore = InvoiceSettings.create(getContext(), dataStore, database, false);

        initColorPicker();
        bindInvoiceData();

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });

        view.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset is confirmed first: only Yes runs resetToDefaults, and No just closes the
                // dialog with the views and model untouched.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetToDefaults();
                    }
                };
                AppUtils.createAlertDialogBuilder(getContext())
                        .setTitle(R.string.title_reset_to_app_default)
                        .setMessage(R.string.msg_are_you_sure)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, clickListener)
                        .create().show();
            }
        });

        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoMenu(view);
            }
        });

        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInvoice();
            }
        });

        view.findViewById(R.id.btn_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the picker can receive the image from a camera or gallery request it
        // started; a delivered image ends up in onLogoPicked.
        logoPicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements InvoiceTemplateListener receives cancel and save callbacks;
        // otherwise listener stays null, Cancel does nothing and Save writes the model without a
        // toast.
        if (context instanceof InvoiceTemplateListener) {
            listener = (InvoiceTemplateListener) context;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the picker can continue after the user answers a permission prompt it
        // raised.
        logoPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds the palette from the mdcolor_random array resource and preselects the model's current
     * color; any entry that cannot be read as a color falls back to that current color.
     */
    private void initColorPicker() {
        int[] colors;
        int defColor;

        colorPickerDialog = new ColorPickerDialog();

        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so the
        // stored color must be in a form it accepts, such as the "#rrggbb" form written by the
        // listener below.
        defColor = Color.parseColor(templateStore.getColor());
        TypedArray arrColors = getResources().obtainTypedArray(R.array.mdcolor_random);
        colors = new int[arrColors.length()];
        for (int i = 0; i < arrColors.length(); i++) {
            colors[i] = arrColors.getColor(i, defColor);
        }
        // recycle returns the TypedArray to the system, so the array is copied into colors first
        // and not read afterwards.
        arrColors.recycle();
        colorPickerDialog.initialize(R.string.title_pick_a_color, colors,
                defColor, 3, 2);

        colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                //transform the color to hex format
                String theColor = "#" + Integer.toHexString(color).substring(2);
                // Written to the model immediately instead of waiting in a view like the text
                // fields, and saveInvoice does not touch the color.
                templateStore.setColor(theColor);
                //change the color in screen
                colorView.setBackgroundColor(color);
            }
        });
    }

    /**
     * Copies every model value into the views on inflation and again after a reset, so it sets
     * each view explicitly, including clearing the logo when none is stored, or values from before
     * a reset would remain on screen.
     */
    private void bindInvoiceData() {
        companyTitleInput.setText(templateStore.getCompanyTitle());
        companyDetailsInput.setText(templateStore.getCompanyDetails());
        memoInput.setText(templateStore.getMemo());

        labelInvoice.setText(templateStore.getInvoice());
        labelInvoiceNo.setText(templateStore.getInvoiceNo());
        labelInvoiceDate.setText(templateStore.getInvoiceDate());
        labelInvoiceTotal.setText(templateStore.getInvoiceAmount());
        labelBillTo.setText(templateStore.getBillTo());
        labelRemarks.setText(templateStore.getRemarks());

        lineDescription.setText(templateStore.getLineDesc());
        lineQuantity.setText(templateStore.getLineQty());
        linePrice.setText(templateStore.getLinePrice());
        lineDiscount.setText(templateStore.getLineDiscount());
        lineTax.setText(templateStore.getLineTax());
        lineTotal.setText(templateStore.getLineTotal());

        totalSubtotal.setText(templateStore.getTotalSubtotal());
        totalDiscount.setText(templateStore.getTotalDiscount());
        totalTax.setText(templateStore.getTotalTax());
        totalTotal.setText(templateStore.getTotalTotal());
        totalPaid.setText(templateStore.getTotalPaid());
        totalBalance.setText(templateStore.getTotalBalance());

        checkShowBalance.setChecked(templateStore.isShowBalanceDue());

        String logo = templateStore.getLogo();
        // A blank stored logo becomes a null tag, so updateLogoVisibility, showLogoMenu and
        // saveInvoice all see a single no-logo state.
        logoButton.setTag(AppUtils.isBlank(logo) ? null : logo);//using tag for temporary storage until the user saves
        if (!AppUtils.isBlank(logo)) {
            Drawable bitmap = AppUtils.base64ToDrawable(getContext(), logo);
            // Glide's disk and memory caches are skipped so a replaced logo is not shown from an
            // earlier cached image.
            GlideProvider.withFragment(this).load(bitmap)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .into(logoImage);
        } else {
            // Clearing the image matters on rebind after a reset, when a logo shown earlier must
            // disappear.
            logoImage.setImageDrawable(null);
        }

        String logoSize = templateStore.getLogoSize();
        // The listener is attached before setProgress so that call also refreshes the percent
        // label whenever it changes the value; e.g. a stored size of "60" sets progress 60 and
        // shows "60%".
        logoSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
        // parseLongSafe turns the stored text into a number and the cast narrows it to int;
        // SeekBar clamps the result to its own range.
        logoSizeSeekBar.setProgress((int)AppUtils.parseLongSafe(logoSize));

        String colorCode = templateStore.getColor();
        colorView.setBackgroundColor(Color.parseColor(colorCode));

        // Run last, after the tag has been set from the model, since visibility is decided by the
        // tag.
        updateLogoVisibility();
    }

    /**
     * The Base64 copy goes into the tag for saveInvoice while the preview loads straight from the
     * Uri; nothing reaches the model until Save.
     */
    private void onLogoPicked(Uri imageUri) {
        String base64Pic = AppUtils.imageUriToBase64(getContext(), imageUri);
        logoButton.setTag(base64Pic);//store temporary
        updateLogoVisibility();

        GlideProvider.withFragment(this).load(imageUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .into(logoImage);
    }

    /**
     * Only the pending logo is cleared; the model keeps its logo until Save writes null for the
     * empty tag.
     */
    private void clearLogo() {
        logoButton.setTag(null);// clear
        logoImage.setImageDrawable(null);
        updateLogoVisibility();
    }

    /**
     * The model is reset first and then rebound, so any unsaved edits in the views are discarded
     * in favour of the reset values.
     */
    private void resetToDefaults() {
        templateStore.reset();
        bindInvoiceData();//rebind data
    }

    /**
     * Copies every view back into the model in one pass and then calls save() once; the color is
     * not copied because the picker listener already set it.
     */
    private void saveInvoice() {
        //store value to model
        String logo = (String)logoButton.getTag();
        templateStore.setLogo(AppUtils.isBlank(logo) ? null : logo);

        templateStore.setCompanyTitle(companyTitleInput.getText().toString());
        templateStore.setCompanyDetails(companyDetailsInput.getText().toString());
        templateStore.setMemo(memoInput.getText().toString());
        templateStore.setShowBalanceDue(checkShowBalance.isChecked());

        templateStore.setInvoice(labelInvoice.getText().toString());
        templateStore.setInvoiceNo(labelInvoiceNo.getText().toString());
        templateStore.setInvoiceDate(labelInvoiceDate.getText().toString());
        templateStore.setInvoiceAmount(labelInvoiceTotal.getText().toString());
        templateStore.setBillTo(labelBillTo.getText().toString());
        templateStore.setRemarks(labelRemarks.getText().toString());

        templateStore.setLineDesc(lineDescription.getText().toString());
        templateStore.setLineQty(lineQuantity.getText().toString());
        templateStore.setLinePrice(linePrice.getText().toString());
        templateStore.setLineDiscount(lineDiscount.getText().toString());
        templateStore.setLineTax(lineTax.getText().toString());
        templateStore.setLineTotal(lineTotal.getText().toString());

        templateStore.setTotalSubtotal(totalSubtotal.getText().toString());
        templateStore.setTotalDiscount(totalDiscount.getText().toString());
        templateStore.setTotalTax(totalTax.getText().toString());
        templateStore.setTotalTotal(totalTotal.getText().toString());
        templateStore.setTotalPaid(totalPaid.getText().toString());
        templateStore.setTotalBalance(totalBalance.getText().toString());

        // Progress is stored as a decimal string, e.g. 75 becomes "75", the form bindInvoiceData
        // parses back into the seek bar.
        String strSize = "" + logoSizeSeekBar.getProgress();
        templateStore.setLogoSize(strSize);

        //save
        boolean hasSaved = templateStore.save();

        //notify and callback
        if (listener != null) {
            AppUtils.showShortToast(getContext(), getString( hasSaved ? R.string.msg_success_saved : R.string.msg_failed_to_save));
            listener.onInvoiceSaved();
        }

    }

    /**
     * Any fragment already shown under the "colorpicker" tag is removed in the same transaction
     * before this dialog is shown, so only one picker is added under that tag; addToBackStack lets
     * Back dismiss it.
     */
    private void showColorPicker() {
        //allow closing of current dialog before showing the next
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fm = getFragmentManager().findFragmentByTag("colorpicker");
        if (fm != null) {
            ft.remove(fm);
        }
        ft.addToBackStack(null);
        colorPickerDialog.show(ft, "colorpicker");
    }

    private void updateLogoVisibility() {
        // The tag, not the image view, decides visibility, so the size slider appears only while a
        // pending logo exists.
        boolean hasLogo = !AppUtils.isBlank((String)logoButton.getTag());
        logoImage.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
        logoSizeLayout.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
    }

    private void showLogoMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_customtab_logo_actions, menu);

        // Delete is offered only when a pending logo is held in the tag.
        String logo = (String)logoButton.getTag();

        MenuItem item = menu.findItem(R.id.menu_picture_delete);
        // findItem returns null when the inflated menu has no such item, so the guard keeps a
        // missing item from failing here.
        if (item != null) {
            item.setVisible(!AppUtils.isBlank(logo));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_picture_new:
                        logoPicker.launchCamera();
                        break;

                    case R.id.menu_picture_select:
                        logoPicker.pickFromGallery();
                        break;

                    case R.id.menu_picture_delete:
                        clearLogo();
                        break;

                    default:
                        break;
                }

                // Returning false reports the click as unhandled to the popup; the chosen action
                // has already run by then.
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Implemented by the host activity: onCancel for the Cancel button, and onInvoiceSaved after
     * each save attempt whether or not save() returned true.
     */
    public interface InvoiceTemplateListener {

        void onCancel();

        void onInvoiceSaved();
    }


}
