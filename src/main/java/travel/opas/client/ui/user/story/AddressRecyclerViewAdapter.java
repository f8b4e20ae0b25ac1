package travel.opas.client.ui.user.story;

import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import travel.opas.client.R;

public class AddressRecyclerViewAdapter extends RecyclerView.Adapter<AddressRecyclerViewAdapter.ViewHolder> {
    /**
     * The adapter's own list. setAll copies the elements in, so later changes to the caller's list
     * are not seen.
     */
    private final ArrayList<Address> mDataset = new ArrayList<>();
    private IAddressAdapterListener mListener;
    private boolean mHideFirstDivider;

    public AddressRecyclerViewAdapter(IAddressAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Does not notify the adapter, so the change only shows on rows bound afterwards.
     */
    public void setHideFirstDivider(boolean hideFirstDivider) {
        mHideFirstDivider = hideFirstDivider;
    }

    public void setAll(List<Address> addresses) {
        mDataset.clear();
        // A null list is treated as empty.
        if (addresses != null) {
            for (Address address : addresses) {
                mDataset.add(address);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    @Override
    public AddressRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new AddressRecyclerViewAdapter.ViewHolder(inflater.inflate(R.layout.list_item_place, parent, false));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(position, mDataset.get(position));
    }

    public interface IAddressAdapterListener {
        void onAddressSelected(Address address);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private Address mAddress;
        private View mDivider;

        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            mDivider = itemView.findViewById(R.id.divider);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title);
            mSubtitleTextView = (TextView) itemView.findViewById(R.id.subtitle);
        }

        public void bind(int position, Address address) {
            mAddress = address;

            AddressHelper.DoubleLineAddress doubleLineAddress = AddressHelper.toDoubleLineAddress(address);
            mTitleTextView.setText(doubleLineAddress.getLine1());
            // Clears any color filter left on the paint, since view holders are reused between
            // rows.
            mTitleTextView.getPaint().setColorFilter(null);
            mSubtitleTextView.setText(doubleLineAddress.getLine2());

            // With the flag set, only position 0 hides its divider. For example, rows 0, 1 and 2
            // show gone, visible and visible.
            mDivider.setVisibility(mHideFirstDivider && position == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Reports the address from the most recent bind; nothing happens without a
                // listener.
                mListener.onAddressSelected(mAddress);
            }
        }
    }
}
