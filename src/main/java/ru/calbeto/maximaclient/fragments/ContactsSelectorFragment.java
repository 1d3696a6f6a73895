/*
 * Lists the device's phone numbers as selectable contacts and connects that selection to the
 * references workflow (ReferencesProcess). onCreateView binds the views and queues loadContacts on
 * handler, which fills the adapter; the adapter's selection listener shows or hides the send
 * panel. The send button and the name dialog both call notifyWorkflow, which passes the adapter's
 * selection to startReferences. Incoming messages drive the rest: code 52 opens the name dialog,
 * code 55 opens an SMS composer for the given contacts, and a successful return from that composer
 * (request code 1) moves the process to the Prefs state.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.adapters.ContactSelectionAdapter;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.contacts.Contact;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ReferencesProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WP_Rf_State;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.NotificationsMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class ContactsSelectorFragment extends BaseFragment {
    final int kind = 1;

    View rootView;
    TextView sendButton;
    View bottomPanel;
    ListView itemsList;
    LayoutInflater inflater;
    View waitingIndicator;

    ContactSelectionAdapter contactsAdapter;

    public static ContactsSelectorFragment newInstance() {
        return new ContactsSelectorFragment();
    }

    /**
     * The navigation button calls the workflow's goBack instead of opening the main navigation;
     * any failure is passed to ErrorReporter.
     */
    @Override
    protected void openMainNavigation() {
        try {
            WorkflowController.getInstance().goBack();
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    @Override
    public String getTitle() {
        return "Рефералка: выбор контакта";
    }

    /**
     * Selection state lives in contactsAdapter, which exists only after loadContacts has run; the
     * bottom panel and button label are driven by the SelectionListener set there. Exceptions here
     * are only logged.
     */
    private void onContactClicked(AdapterView<?> parent, View v, int i, long l) {
        try {
            Contact contact = (Contact) parent.getItemAtPosition(i);
            contactsAdapter.toggleSelection(contact);
        } catch (Exception ex) {
            LogHelper.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one sendSmsTo passes to startActivityForResult, so only the SMS
        // composer's result is handled here; any other code goes to the base class.
        if (requestCode == 1) {
            // Only RESULT_OK advances the references process to Prefs; a cancelled composer leaves
            // the workflow state unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // Notify the workflow
                ReferencesProcess workflowProcess = (ReferencesProcess) WorkflowController.getInstance().getProcess(ReferencesProcess.class);
                workflowProcess.setState(WP_Rf_State.Prefs);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onMessage(Message2 msg) {
        // Code 52 asks for the user's name; a code 55 message must be a NotificationsMessage
        // carrying the recipients and the SMS text.
        if (msg.code == 52) {
            showNameInputDialog();
        } else if (msg.code == 55) {
            NotificationsMessage msg1 = (NotificationsMessage) msg;
            // The adapter selection is cleared before the composer is launched; the recipients
            // come from the message, not from the adapter.
            contactsAdapter.clearSelection();
            sendSmsTo(msg1.notifications, msg1.text);
        } else {
            super.onMessage(msg);
        }
    }

    /**
     * The dialog layout is inflated with the inflater saved in onCreateView, so this must not run
     * before that method.
     */
    private void showNameInputDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = inflater.inflate(R.layout.dialog__input_name, null, false);
            final TextView input = (TextView) v.findViewById(R.id.reason);
            builder.setView(v);

            builder.setCancelable(true).setPositiveButton(R.string.common_text_ready, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlgI, int i) {
                    String newName = input.getText().toString();
                    // An empty name shows a toast and skips both saving and notifyWorkflow.
                    if (StringUtils.isEmpty(newName)) {
                        showToast(getString(R.string.references__input_name__name_is_empty));
                        return;
                    }

                    // Сохраняем новое имя и продолжаем
                    ClientSession.getInstance().setName(newName);
                    // The name is stored and the session reloaded before notifyWorkflow, so
                    // startReferences runs only after setName and reload.
                    ClientSession.getInstance().reload();
                    notifyWorkflow();
                    dlgI.dismiss();
                }
            }).setNegativeButton(R.string.common_text_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlgI, int i) {
                    dlgI.dismiss();
                }
            });
            builder.create().show();
            // Focus and the soft keyboard are requested right after show so the user can type at
            // once; the keyboard is toggled with SHOW_FORCED.
            input.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    /**
     * Joins the phones with ";" for the composer's address extra. For phones 111 and 222 the loop
     * yields "111;222": the separator is added only once the builder is non-empty.
     */
    private void sendSmsTo(Vector<Contact> contacts, String text) {
        StringBuilder recipients = new StringBuilder();

        for (int i = 0; i < contacts.size(); i++) {
            if (!StringUtils.isEmpty(recipients.toString()))
                recipients.append(";");
            recipients.append(contacts.elementAt(i).getPhone());
        }

        Intent sendIntent;
        // From KitKat on, the composer is opened by ACTION_VIEW on an empty smsto: URI; older
        // versions use ACTION_VIEW with the mms-sms MIME type. Both get recipients and body
        // through the address and sms_body extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("smsto:"));
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
        }
        sendIntent.putExtra("address", recipients.toString());
        sendIntent.putExtra("sms_body", text);
        // Request code 1 ties this launch to the branch in onActivityResult.
        startActivityForResult(sendIntent, 1);
    }

    /**
     * If the workflow has no ReferencesProcess, the selection is dropped and nothing happens.
     */
    private void notifyWorkflow() {
        ReferencesProcess workflowProcess = (ReferencesProcess) WorkflowController.getInstance().getProcess(ReferencesProcess.class);
        if (workflowProcess != null) {
            workflowProcess.startReferences(contactsAdapter.getSelected());
        }
    }

    /**
     * Reads every phone row rather than every contact, so a contact with two numbers becomes two
     * list entries, ordered by display name.
     */
    private void loadContacts() {
        try {
            final Vector<Contact> list = new Vector<Contact>();

            // Получаем курсор по всем телефонам
            final Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            final String[] PROJECTION =new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            final String ORDER_BY =ContactsContract.Contacts.DISPLAY_NAME;

            Cursor c =getActivity().getContentResolver().query(CONTENT_URI, PROJECTION, null,null, ORDER_BY);
            // Column indices are looked up from the cursor rather than assumed from the projection
            // order.
            int nameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int phoneIndex= c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String[] columnNames = c.getColumnNames();

            // moveToFirst returns false for an empty result, leaving the list empty; the adapter
            // is still built and the list shown.
            if(c.moveToFirst()) {
                do {
                    String name = c.getString(nameIndex);
                    String phone = c.getString(phoneIndex);
                    list.add(new Contact(name, phone));
                }
                while(c.moveToNext());
            }
            c.close();

            waitingIndicator.setVisibility(View.GONE);

            // Each load creates a new adapter, replacing any previous one together with its
            // selection.
            contactsAdapter = new ContactSelectionAdapter(getActivity());
            contactsAdapter.setItems(list);
            contactsAdapter.setSelectionListener(new ContactSelectionAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(Vector<Contact> selectedContacts) {
                    try {
                        // With no selection (null or empty) the bottom panel is hidden and the
                        // button shows the plain label. Otherwise the label carries the count:
                        // three chosen contacts give references__send_sms_n formatted with 3.
                        if (selectedContacts == null || selectedContacts.size() == 0) {
                            bottomPanel.setVisibility(View.GONE);
                            sendButton.setText(getString(R.string.references__send_sms));
                        } else {
                            bottomPanel.setVisibility(View.VISIBLE);
                            sendButton.setText(getString(R.string.references__send_sms_n, selectedContacts.size()));
                        }
                    } catch (Exception ex) {
                        ErrorReporter.report(ex);
                    }
                }
            });
            itemsList.setAdapter(contactsAdapter);
            itemsList.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for showNameInputDialog, which inflates its dialog layout later.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment__contacts_selector, container, false);

        bindNavigationButton(rootView);

        waitingIndicator = rootView.findViewById(R.id.waitingIndicator);
        // The indicator is shown and the list hidden until loadContacts has filled the adapter and
        // swaps their visibility.
        waitingIndicator.setVisibility(View.VISIBLE);
        bottomPanel = rootView.findViewById(R.id.bottom);
        sendButton = (TextView)rootView.findViewById(R.id.btnSend);
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSendClicked();
                }
            });
        }

        itemsList = (ListView)rootView.findViewById(R.id.items);
        itemsList.setVisibility(View.INVISIBLE);
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int i, long l) {
                onContactClicked(parent, v, i, l);
            }
        });

        // The contact query runs from a posted Runnable rather than inside onCreateView. It uses
        // waitingIndicator, bottomPanel, sendButton and itemsList, so those must be bound before
        // this post.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Загружаем контакты
                loadContacts();
            }
        });

        return rootView;
    }

    /**
     * Send only passes the current selection to the workflow; the SMS composer opens only when a
     * code 55 message arrives.
     */
    private void onSendClicked() {
        notifyWorkflow();
    }

}
