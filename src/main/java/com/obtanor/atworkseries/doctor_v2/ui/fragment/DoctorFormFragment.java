/*
 * Edits the current practice's profile fields and signature image and writes them back to the
 * database. onCreateView binds the inputs, fills them from practice through populateForm, and sets
 * up a PhotoPickerHelper whose callback turns a picked image into a string through
 * AppUtils.imageUriToBase64. That string lives in the signature button's tag, the shared state
 * read by updateSignatureVisibility, showSignatureMenu and buildValues. The options-menu save
 * action runs validateAndSave, which requires a name; saveDoctor then writes buildValues to
 * updateCompany and notifies the host.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputLayout;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.ui.helper.PhotoPickerHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.GlideProvider;

public class DoctorFormFragment extends BaseFragment {
    private PhotoPickerHelper imagePicker;
    /**
     * Set only when the host context implements DoctorFormListener; otherwise it stays null.
     */
    private DoctorFormListener listener;
    /**
     * Trimmed input text, or null when an input is empty; buildValues rewrites all of them on each
     * save.
     */
    private String nameValue, phoneValue, emailValue, addressValue, titleValue, specializationValue, licenseValue;
    private AppCompatEditText nameInput;
    private TextInputLayout nameLayout;
    private ImageView signatureImage;
    private Button signatureButton;
    private View signatureButtonLayout, signatureLayout;
    private AppCompatEditText medicalTitleInput;
    private AppCompatEditText specializationInput;
    private AppCompatEditText licenseInput;
    private AppCompatEditText phoneInput;
    private AppCompatEditText emailInput;
    private AppCompatEditText addressInput;

    /**
     * Loads into signatureImage from a Uri, a drawable, or both; when both are given, both loads
     * target the same view and the drawable is requested second. Disk and memory caching are
     * skipped, so each call decodes its source afresh instead of reusing a cached image.
     */
    private void loadSignatureImage(Uri imageUri, Drawable drawable) {
        if (imageUri != null) {
            GlideProvider.withContext(getContext())
                    .load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(signatureImage);
        }
        if (drawable != null) {
            GlideProvider.withContext(getContext())
                    .load(drawable)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(signatureImage);
        }
    }

    @NonNull
    private PopupMenu createSignatureMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater2 = popupMenu.getMenuInflater();
        inflater2.inflate(R.menu.menu_doctor_signature_actions, menu);
        return popupMenu;
    }

    /**
     * A null tag counts as blank, so the button reappears and buildValues later stores null for
     * co_sign; nothing reaches the database until the save action runs.
     */
    private void clearSignature() {
        signatureButton.setTag(null);
        updateSignatureVisibility();
    }

    /**
     * Writes the form over the row for practice's id. The toast reports success or failure, and
     * the listener is notified in both cases.
     */
    private void saveDoctor() {
        long id = practice.getId();
        ContentValues cv = buildValues();
        boolean saved = database.updateCompany(id, cv);
        AppUtils.showShortToast(getContext(), getString(saved ? R.string.msg_success_saved : R.string.msg_failed_to_save));
        if (listener != null) {
            listener.onSaveComplete();
        }
    }

    /**
     * Fills the inputs from practice; with no practice, the inputs keep their current text. The
     * stored signature string becomes the tag and is decoded into a drawable for display, while a
     * blank one clears the image. Visibility is updated either way.
     */
    private void populateForm() {
        Company company = practice;
        if (company != null) {
            nameInput.setText(company.getName());
            phoneInput.setText(company.getPhone());
            emailInput.setText(company.getEmail());
            addressInput.setText(company.getAddress());
            specializationInput.setText(company.getSpecial());
            medicalTitleInput.setText(company.getTitle());
            licenseInput.setText(company.getLicense());
            signatureButton.setTag(company.getSign());
            String imageUrl = (String) signatureButton.getTag();
            if (!AppUtils.isBlank(imageUrl)) {
                Drawable drawable = AppUtils.base64ToDrawable(getContext(), imageUrl);
                loadSignatureImage(null, drawable);
            } else {
                signatureImage.setImageDrawable(null);
            }
        }
        updateSignatureVisibility();
    }

    /**
     * Exactly one of the signature view and the picker button is visible: the image and its layout
     * when the tag holds a non-blank string, and the button otherwise.
     */
    private void updateSignatureVisibility() {
        boolean hasSignature = !AppUtils.isBlank((String) signatureButton.getTag());
        signatureLayout.setVisibility(hasSignature ? View.VISIBLE : View.GONE);
        signatureImage.setVisibility(hasSignature ? View.VISIBLE : View.GONE);
        signatureButton.setVisibility(hasSignature ? View.GONE : View.VISIBLE);
    }

    /**
     * The delete item is shown only when a signature exists, and the write item's title reads as
     * "change" or "write" to match.
     */
    private void showSignatureMenu(View v) {
        boolean hasSignature = !AppUtils.isBlank((String) signatureButton.getTag());
        PopupMenu popupMenu = createSignatureMenu(v);
        Menu menu = popupMenu.getMenu();
        MenuItem item = menu.findItem(R.id.menu_picture_delete);
        if (item != null)
            item.setVisible(hasSignature);
        item = menu.findItem(R.id.menu_picture_write);
        if (item != null)
            item.setTitle(hasSignature ? R.string.title_change_signature : R.string.title_write_signature);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Delete clears the tag directly; select and write go through imagePicker, whose
                // result arrives in the onImageSelected callback set up in onCreateView.
                switch (item.getItemId()) {
                    case R.id.menu_picture_delete:
                        clearSignature();
                        break;
                    case R.id.menu_picture_select:
                        imagePicker.pickFromGallery();
                        break;
                    case R.id.menu_picture_write:
                        startWriteSignature();
                        break;
                    default:
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Only the name is required; an empty name shows an error on its layout and nothing is saved.
     * Any exception in this path is shown as a toast with its text instead of propagating.
     */
    private void validateAndSave() {
        try {
            boolean noError = true;
            nameValue = !AppUtils.isTextViewEmpty(nameInput) ? nameInput
                    .getText().toString().trim() : null;
            noError = noError && nameValue != null;
            if (!noError) {
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getString(R.string.title_required_field));
            }
            if (noError) {
                nameLayout.setErrorEnabled(false);
                saveDoctor();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void startWriteSignature() {
        imagePicker.openSignaturePad();
    }

    /**
     * Maps each input to its co_ column, storing null for empty inputs, and adds the tag's
     * signature string under co_sign. It assumes onCreateView has already bound the inputs.
     */
    public ContentValues buildValues() {
        nameValue = AppUtils.isTextViewEmpty(nameInput) ? null : nameInput.getText().toString().trim();
        phoneValue = AppUtils.isTextViewEmpty(phoneInput) ? null : phoneInput.getText().toString().trim();
        emailValue = AppUtils.isTextViewEmpty(emailInput) ? null : emailInput.getText().toString().trim();
        addressValue = AppUtils.isTextViewEmpty(addressInput) ? null : addressInput.getText().toString().trim();
        titleValue = AppUtils.isTextViewEmpty(medicalTitleInput) ? null : medicalTitleInput.getText().toString().trim();
        specializationValue = AppUtils.isTextViewEmpty(specializationInput) ? null: specializationInput.getText().toString().trim();
        licenseValue = AppUtils.isTextViewEmpty(licenseInput) ? null: licenseInput.getText().toString().trim();
        String imageUrl = (String) signatureButton.getTag();
        ContentValues cv = new ContentValues();
        cv.put("co_name", nameValue);
        cv.put("co_email", emailValue);
        cv.put("co_address", addressValue);
        cv.put("co_phone", phoneValue);
        cv.put("co_title", titleValue);
        cv.put("co_special", specializationValue);
        cv.put("co_lic", licenseValue);
        cv.put("co_sign", imageUrl);

        return cv;
    }

    /**
     * Forwards the result to imagePicker, which is only created in onCreateView, so this relies on
     * the view having been built.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hosts that don't implement DoctorFormListener are accepted; they just get no save callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DoctorFormListener) {
            listener = (DoctorFormListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the save action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_doctor_profile, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_doctor_form,
                container, false);
        nameInput = (AppCompatEditText) rootView.findViewById(R.id.txt_name);
        medicalTitleInput = (AppCompatEditText) rootView.findViewById(R.id.txt_medical_title);
        specializationInput = (AppCompatEditText) rootView.findViewById(R.id.txt_specialization);
        licenseInput = (AppCompatEditText) rootView.findViewById(R.id.txt_license);
        phoneInput = (AppCompatEditText) rootView.findViewById(R.id.txt_phone);
        emailInput = (AppCompatEditText) rootView.findViewById(R.id.txt_email);
        addressInput = (AppCompatEditText) rootView.findViewById(R.id.txt_address);
        nameLayout = (TextInputLayout) rootView.findViewById(R.id.input_name);
        signatureButton = (Button) rootView.findViewById(R.id.btn_signature);
        signatureLayout = rootView.findViewById(R.id.lyt_signature);
        signatureButtonLayout = rootView.findViewById(R.id.lyt_signature_button);
        signatureImage = (ImageView) rootView.findViewById(R.id.img_signature);
        // When the helper delivers an image, it is stored as a string in the tag so buildValues
        // will save it, and it is displayed straight from the Uri.
        imagePicker = PhotoPickerHelper.create(this, new PhotoPickerHelper.ImageSelectedListener() {
            @Override
            public void onImageSelected(Uri filePath) {
                String imageUrl = AppUtils.imageUriToBase64(getContext(), filePath);
                signatureButton.setTag(imageUrl);
                loadSignatureImage(filePath, null);
                updateSignatureVisibility();
            }
        });
        signatureButton.setOnClickListener(v -> {
            showSignatureMenu(v);
        });
        signatureButtonLayout.setOnClickListener(v -> {
            showSignatureMenu(v);
        });
        // populateForm runs here because it needs the inputs bound just above.
        populateForm();
        if (callbacks != null)
            callbacks.onFragmentAdded(this);
        // An ad is requested and its container shown only when AppPrefs.isAccessBlocked returns
        // true; otherwise the container is hidden and no request is made.
        boolean adsEnabled = AppPrefs.isAccessBlocked(getContext());
        if (adsEnabled) {
            AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        rootView.findViewById(R.id.lyt_admob).setVisibility(adsEnabled ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The save item triggers validation and saving, and the event is still passed to super,
        // whose result is returned.
        if (id == R.id.action_save) {
            validateAndSave();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to imagePicker, which is likewise created in onCreateView.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Implemented by the host to learn that a save attempt has finished, whether or not
     * updateCompany succeeded.
     */
    public interface DoctorFormListener {
        void onSaveComplete();
    }
}
