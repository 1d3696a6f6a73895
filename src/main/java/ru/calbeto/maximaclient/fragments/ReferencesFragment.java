/*
 * Builds the referral screen from the ReferencesProcess held by WorkflowController. onCreateView
 * fetches that process and fills in the bonus prompts, the referral code and the current balance.
 * Each share button hands off to the process's shareReferralCode, and the friends button hands off
 * to requestContacts. The VK button opens a share page directly only in test mode. When a code 51
 * message arrives, the share text is built and handed to a share intent. A code 42 message
 * refreshes the balance, and any other message goes to the base class.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ReferencesProcess;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.IntentUtils;

public class ReferencesFragment extends BaseFragment {
    public static ReferencesFragment newInstance() {
        return new ReferencesFragment();
    }

    View menuView;
    private TextView bonusWinText;
    private TextView bonusFriendText;
    private TextView promoCodeText;
    private TextView bonusesText;

    /**
     * Set in onCreateView and read by the message handler and the share actions, so these need the
     * view to have been created first.
     */
    private ReferencesProcess bonusInfo;

    @Override
    protected void onMessage(Message2 msg) {
        if (msg.code == 51) {
            String payload;
            String shareMsg;

            // In test mode the message payload is a String that fills the prompt twice, together
            // with the reference limit. Otherwise the share text is the process's subtitle as it
            // stands.
            if (AppConfig.testMode) {
                payload = (String) msg.payload;
                shareMsg = String.format(getString(R.string.references_prompt_share_text), "" + bonusInfo.getReferenceLimit(), payload, payload);
            } else {
                shareMsg = bonusInfo.subtitle;
            }

            IntentUtils.share(getActivity(), shareMsg);
        } else if (msg.code == 42) {
            // Codes 51 and 42 are handled here only and never reach the base class.
            bonusesText.setText("" + ClientSession.getInstance().getBalanceA());
        } else {
            super.onMessage(msg);
        }
    }

    @Override
    protected void openMainNavigation() {
        try {
            // Back navigation goes through the workflow stack, and any failure is reported instead
            // of thrown.
            WorkflowController.getInstance().goBack();
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    @Override
    public String getTitle() {
        return "Рефералка";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_references_new_ex, container, false);

        bindNavigationButton(v);

        menuView = v.findViewById(R.id.cmdMainNavigation);

        View vkButton = v.findViewById(R.id.btn_vk);
        // Each optional button is wired only if the inflated layout contains it. The Viber,
        // WhatsApp and generic share buttons all lead to the same shareViaMessenger call.
        if (vkButton != null) {
            vkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareOnVk();
                }
            });
        }

        View viberButton = v.findViewById(R.id.btn_viber);
        if (viberButton != null) {
            viberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareViaMessenger();
                }
            });
        }

        View whatsappButton = v.findViewById(R.id.btn_whatsapp);
        if (whatsappButton != null) {
            whatsappButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareViaMessenger();
                }
            });
        }

        View shareButton = v.findViewById(R.id.btn_share);
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareViaMessenger();
                }
            });
        }

        View btnFriends = v.findViewById(R.id.btnFrends);
        if (btnFriends != null) {
            btnFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteFriends();
                }
            });
        }

        bonusInfo = (ReferencesProcess) WorkflowController.getInstance().getProcess(ReferencesProcess.class);

        bonusWinText = (TextView) v.findViewById(R.id.textBonusWin);
        // The HTML prompt strings are formatted with the process's mode or limit and with
        // AppConfig.extraInfo, then rendered as styled text.
        if (bonusWinText != null)
            bonusWinText.setText(Html.fromHtml(String.format(getString(R.string.references_prompt_ex), bonusInfo.mode, AppConfig.extraInfo)));

        bonusFriendText = (TextView) v.findViewById(R.id.textBonusFriend);
        if (bonusFriendText != null)
            bonusFriendText.setText(Html.fromHtml(String.format(getString(R.string.references_prompt_ex2), bonusInfo.limit, AppConfig.extraInfo)));

        promoCodeText = (TextView) v.findViewById(R.id.my_promo_code_value);
        // Unlike the buttons above, the promo code and bonus views are used without a null check,
        // so the layout must contain them.
        promoCodeText.setText(bonusInfo.referralCode);

        bonusesText = (TextView) v.findViewById(R.id.myBonuses);
        bonusesText.setText("" + ClientSession.getInstance().getBalanceA());

        return v;
    }

    private void shareOnVk() {
        if (AppConfig.testMode) {
            try {
                // The referral code is put into the query of a VK share link, which is opened with
                // ACTION_VIEW. Outside test mode the messenger share is used instead.
                String url = String.format("https://vk.com/share.php?url=http://taxi-promo.example/promo?code=%s", bonusInfo.referralCode);

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ex) {
                ErrorReporter.report(ex);
            }
        } else {
            shareViaMessenger();
        }
    }

    private void inviteFriends() {
        try {
            bonusInfo.requestContacts();
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    private void shareViaMessenger() {
        try {
            bonusInfo.shareReferralCode();
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }
}
