/*
 * Shows one page of assigned phone numbers as a fixed two-column grid in one of two modes, which
 * it reads from the fragment arguments. In main-screen mode, tapping a filled cell places a phone
 * call through the host MainActivity, which blocks repeat calls for a short time. In assign mode,
 * tapping a cell opens either a contact picker or a view screen for the stored number. The result
 * comes back to onActivityResult, which saves the number through ContactsData and asks the host
 * AssignContactsActivity to rebuild its pager. The number list, adapter and divider decoration all
 * share the page index and mode that onCreateView sets.
 */
package com.dranenex.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ContactsPageFragment extends Fragment {

    /**
     * onCreateView reads both argument keys from getArguments(), so a creator must set the Bundle
     * before the view is built.
     */
    public static final String POSITION_IN_VIEWPAGER = "position_in_viewPager";
    public static final String MODE = "mode";
    public static final int MODE_MAIN_SCREEN = 0;
    public static final int MODE_ASSIGN_CONTACT = 1;
    /**
     * Both request codes go to the fragment's own startActivityForResult, so their results come
     * back to this fragment's onActivityResult.
     */
    private static final int REQUEST_PICK_CONTACT = 1000;
    private static final int REQUEST_DELETE_CONTACT = 1001;
    /**
     * Zero-based page index in the pager. It picks the background colour and is also used to
     * compute global slot indexes for assignment checks.
     */
    private int positionInViewPager;
    private int mode;
    /**
     * Numbers assigned to this page, in slot order: index i is grid cell i, and any cell at or
     * past the list size is empty.
     */
    private ArrayList <String> contactNumbers;
    private ContactsAdapter contactsAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_contacts_page, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.contacts_page_recyclerView);
        Bundle args = getArguments();
        positionInViewPager = args.getInt(POSITION_IN_VIEWPAGER);
        mode = args.getInt(MODE);
        int backgroundColor;
        if (mode == MODE_MAIN_SCREEN) {

            // Cycles through four background colours by page: page 5 gives 5 % 4 = 1, the second
            // colour. The default branch is reached only for a negative index, and assign mode
            // keeps the layout's own background.
            switch (positionInViewPager % 4) {
                case 0:
                    backgroundColor = getResources().getColor(R.color.mainScreenBackgroundColor1);
                    break;
                case 1:
                    backgroundColor = getResources().getColor(R.color.mainScreenBackgroundColor2);
                    break;
                case 2:
                    backgroundColor = getResources().getColor(R.color.mainScreenBackgroundColor3);
                    break;
                case 3:
                    backgroundColor = getResources().getColor(R.color.mainScreenBackgroundColor4);
                    break;
                default:
                    backgroundColor = Color.TRANSPARENT;
            }

            view.setBackgroundColor(backgroundColor);
        }
        contactsAdapter = new ContactsAdapter();
        // The list is loaded once per view creation, and onActivityResult later appends to this
        // same list.
        contactNumbers = ContactsData.getContacts(getContext(), positionInViewPager);
        // Vertical scrolling is turned off because onCreateViewHolder sizes the rows to fill the
        // RecyclerView height exactly, so every cell on the page is visible at once.
        GridLayoutManager grid = new GridLayoutManager(getActivity(), 2) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(grid);
        recyclerView.setAdapter(contactsAdapter);
        recyclerView.addItemDecoration(new DividerDecoration());

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mode == MODE_ASSIGN_CONTACT) {
            if (requestCode == REQUEST_PICK_CONTACT) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContext().getContentResolver().query(contactData, new String[]{CommonDataKinds.Phone.NUMBER}, null, null, null);
                    c.moveToFirst();
                    int phoneIndex = c.getColumnIndex(CommonDataKinds.Phone.NUMBER);

                    String number = c.getString(phoneIndex);
                    c.close();
                    if (ContactsData.addContact(getContext(), number)) {
                        contactNumbers.add(number);
                        contactsAdapter.notifyDataSetChanged();

                        // Rebuilds only when this add fills the last cell, e.g. the fourth number
                        // on a four-cell page. The cast requires the host to be an
                        // AssignContactsActivity.
                        if (contactNumbers.size() == SettingsManager.getNumberOfContactsPerPage(getContext())) {
                            AssignContactsActivity assignContactsActivity = (AssignContactsActivity) getActivity();
                            assignContactsActivity.populateViewPager();
                        }
                    }
                }
            } else if (requestCode == REQUEST_DELETE_CONTACT) {
                if (resultCode == Activity.RESULT_OK) {
                    AssignContactsActivity assignContactsActivity = (AssignContactsActivity) getActivity();
                    assignContactsActivity.populateViewPager();
                }
            }
        }
    }

    /**
     * Reports the configured per-page cell count rather than the list size, so unfilled slots are
     * drawn as placeholders.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactsViewHolder> {

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        class ContactsViewHolder extends RecyclerView.ViewHolder {

            public ImageView contactImageView;
            public TextView nameTextView;

            /**
             * Click handling is wired once per holder, according to the mode. The handlers read
             * getAdapterPosition at click time, so a recycled holder acts on the cell it currently
             * shows.
             */
            public ContactsViewHolder(View itemView) {
                super(itemView);
                contactImageView = (ImageView) itemView.findViewById(R.id.contacts_item_contact_imageView);
                nameTextView = (TextView) itemView.findViewById(R.id.contacts_item_textView);
                ImageView callImageView = (ImageView) itemView.findViewById(R.id.contacts_item_call_imageView);
                View contactsActionView = itemView.findViewById(R.id.contacts_item_action);
                if (mode == MODE_ASSIGN_CONTACT) {
                    contactsActionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = getAdapterPosition();
                            // Only positions 0 and 1 can be edited; any later cell shows a long
                            // toast and does nothing else.
                            if (position > 1) {
                                Toast toast = Toast.makeText(getActivity(), getContext().getResources().getString(R.string.assign_more_than_two_contacts_only_in_full_version), Toast.LENGTH_LONG);
                                toast.show();
                            } else {

                                // A filled cell opens ViewContactActivity for its number. An empty
                                // cell opens the phone-contact picker only if ContactsData allows
                                // assignment at the global slot page × perPage + position; for
                                // example, page 1 with four per page and cell 2 gives slot 6.
                                if (position < contactNumbers.size()) {
                                    Intent changeIntent = new Intent(getContext(), ViewContactActivity.class);
                                    changeIntent.putExtra(ViewContactActivity.STRING_CONTACT_NUMBER, contactNumbers.get(position));
                                    startActivityForResult(changeIntent, REQUEST_DELETE_CONTACT);
                                } else if (ContactsData.isContactAssigningAllowedAtPosition(getContext(), positionInViewPager * SettingsManager.getNumberOfContactsPerPage(getContext()) + position)) {
                                    Uri addContactUri = Uri.parse("content://contacts");
                                    Intent addContactIntent = new Intent(Intent.ACTION_PICK, addContactUri);
                                    addContactIntent.setType(CommonDataKinds.Phone.CONTENT_TYPE);
                                    startActivityForResult(addContactIntent, REQUEST_PICK_CONTACT);
                                }
                            }
                        }
                    });
                    // INVISIBLE hides the call button's container but keeps its layout space.
                    View callImageViewContainer = (View) callImageView.getParent();
                    callImageViewContainer.setVisibility(View.INVISIBLE);
                } else {
                    // The call icon's grandparent is resized to the configured square button size.
                    // Its layout params must be RelativeLayout.LayoutParams, or the cast fails.
                    View callImageViewContainer = (View) callImageView.getParent().getParent();
                    int buttonSize = SettingsManager.getCallButtonSize(getContext());
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) callImageViewContainer.getLayoutParams();
                    layoutParams.height = buttonSize;
                    layoutParams.width = buttonSize;
                    callImageViewContainer.setLayoutParams(layoutParams);
                    contactsActionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping an empty cell does nothing. The MainActivity flag blocks a
                            // second ACTION_CALL while the 2000 ms window set by pendingCall is
                            // open, and the cast requires a MainActivity host in main-screen mode.
                            if (getAdapterPosition() < contactNumbers.size()) {
                                String contactNumber = contactNumbers.get(getAdapterPosition());
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + contactNumber));
                                MainActivity mainActivity = (MainActivity) getActivity();
                                if (!mainActivity.isPendingCall()) {
                                    mainActivity.pendingCall();
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
            }
        }

        @Override
        public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_grid_contact, parent, false);
            // Rows split the parent height evenly after reserving numOfRows + 1 divider heights.
            // With six per page there are 3 rows, so a 900 px parent and a 10 px divider give (900
            // - 10 × 4) / 3 = 286 px. This needs the parent to be laid out already, and an odd
            // per-page count rounds the row count down.
            int numOfRows = SettingsManager.getNumberOfContactsPerPage(getContext()) / 2;
            int rowHeight = (int) ((parent.getHeight() - getResources().getDimension(R.dimen.recyclerView_divider) * (numOfRows + 1)) / numOfRows);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
            view.setLayoutParams(layoutParams);
            return new ContactsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ContactsViewHolder holder, int position) {
            // Filled slots show the contact's photo, or a default drawable when there is none,
            // along with the contact's display name.
            if (position < contactNumbers.size()) {
                final String number = contactNumbers.get(position);
                Contact contact = Contact.fromNumber(getContext(), number);
                if (contact != null) {
                    Bitmap image = contact.getImage();
                    if (image != null)
                        holder.contactImageView.setImageBitmap(image);
                    else
                        holder.contactImageView.setImageResource(R.drawable.default_contact);
                    holder.nameTextView.setText(contact.getDisplayName());
                }
            } else {
                // Empty slots: main mode labels each one with the none string. Assign mode labels
                // only the first empty slot, and only when assignment is allowed at its global
                // slot, leaving the later ones blank. The image is cleared because holders are
                // reused from filled cells.
                String text = "";
                if (mode == MODE_MAIN_SCREEN)
                    text = getResources().getString(R.string.none);
                else if (position == contactNumbers.size() && ContactsData.isContactAssigningAllowedAtPosition(getContext(), positionInViewPager * SettingsManager.getNumberOfContactsPerPage(getContext()) + position))
                    text = getResources().getString(R.string.assign);
                holder.nameTextView.setText(text);
                holder.contactImageView.setImageBitmap(null);
            }
        }

        @Override
        public int getItemCount() {
            return SettingsManager.getNumberOfContactsPerPage(getContext());
        }
    }

    private class DividerDecoration extends RecyclerView.ItemDecoration {

        private int divider;

        public DividerDecoration() {
            // The divider thickness is truncated to whole pixels once. The same dimension also
            // feeds the row-height formula in onCreateViewHolder.
            divider = (int) getResources().getDimension(R.dimen.recyclerView_divider);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The last-row test assumes an even item count: with six items, positions 0 to 3 get
            // the bottom gap.
            int position = parent.getChildAdapterPosition(view);

            // bottom gap for every item except the two in the last row
            if (position < parent.getAdapter().getItemCount() - 2)
                outRect.bottom = divider;


            // Integer halving drops an odd pixel: a 9 px divider gives 4 px on each side, an 8 px
            // gap in total. Even positions are the left column because the grid has two spans.
            int halfDivider = divider / 2;
            // split the gap between the two columns
            if (position % 2 == 0)
               outRect.right = halfDivider;
            else
                outRect.left = halfDivider;
        }
    }
}
