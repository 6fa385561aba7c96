/*
 * Defines the two pages of the first steps wizard: a personal page with a required name and an
 * email, and an office page with a required office name, an address and a phone. Both pages are
 * marked required. buildCompany reads their Bundles after the wizard and maps them onto one
 * Company, and it relies on onNewRootPageList having set both page fields.
 */
package com.obtanor.atworkseries.doctor_v2.wizardpager;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;

import co.juliansuarez.libwizardpager.wizard.model.PageList;
import co.juliansuarez.libwizardpager.wizard.model.AbstractWizardModel;
import co.juliansuarez.libwizardpager.wizard.model.Page;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;

/**
 * Model class for First Steps wizard
 */
public class FirstStepsModel extends AbstractWizardModel {

    // Pages:
    private Page yourInfoPage;
    private Page officePage;

    public FirstStepsModel(Context context) {
        super(context);
    }

    @Override
    protected PageList onNewRootPageList() {
        // Create and add the Pages:

        yourInfoPage = new TextPage(this, mContext.getString(R.string.title_firststeps_your_info), new String[]{"name1", "email"},
                new String[]{mContext.getString(R.string.title_firststeps_your_name), mContext.getString(R.string.title_email)},
                new String[]{"", ""},
                new int[]{InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS},
                new String[]{"name1"});
        // As a required page it holds the activity's pager here until isCompleted holds, that is
        // until name1 is non-empty.
        yourInfoPage.setRequired(true);

        // The office name and address accept multiple lines; the phone field uses the phone input
        // class.
        officePage = new TextPage(this, mContext.getString(R.string.title_firststeps_your_office), new String[]{"name2", "address", "phone"},
                new String[]{mContext.getString(R.string.title_firststeps_your_office_name),
                        mContext.getString(R.string.title_address),
                        mContext.getString(R.string.title_phone)},
                new String[]{"", "", ""},
                new int[]{InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, InputType.TYPE_CLASS_PHONE},
                new String[]{"name2"});
        officePage.setRequired(true);

        return new PageList(yourInfoPage, officePage);
    }

    /**
     * Keys map name1 to name, email to email, name2 to display name, and address and phone
     * unchanged; a key never written reads as null.
     */
    public Company buildCompany() {
        TextPage page1 = (TextPage) yourInfoPage;
        TextPage page2 = (TextPage) officePage;

        Bundle data = page1.getData();
        String name = data.getString("name1");
        String email = data.getString("email");

        data = page2.getData();
        String cName = data.getString("name2");
        String address = data.getString("address");
        String phone = data.getString("phone");

        Company company = new Company();
        company.setDisplayName(cName);
        company.setName(name);
        company.setEmail(email);
        company.setAddress(address);
        company.setPhone(phone);

        return company;
    }
}
