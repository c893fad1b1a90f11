/*
 * Only inflates its layout; the text view with id policy in that layout carries the policy string,
 * as the launcher test checks.
 */
package com.evrara.addfacetovideofacechangervideo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy text held in strings.xml.
 */
public class OXYCSLLM_PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oxycsllm_activity_privacy_policy);
    }
}
