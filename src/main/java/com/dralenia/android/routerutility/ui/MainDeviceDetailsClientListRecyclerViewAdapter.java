/*
 * Renders client rows from a list held by an AsyncListDiffer, which diffs each submitted list off
 * the main thread and redraws only the rows that changed. Rows are matched by MAC and redrawn when
 * equals reports a change. The Mode picks between the full row with signal, SSID and rates
 * (DEFAULT) and a row with the cloud name and warning text (SPEEDFUSION_CLOUD). An optional
 * OnClickListener is told after each list change and on row clicks, and its click return value
 * decides whether that row takes further clicks until it is bound again.
 */
package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.ClientStatus;
import com.dralenia.android.routerutility.util.StringUtil;
import com.dralenia.android.routerutility.util.UnitConvertor;

import java.util.ArrayList;
import java.util.List;

public class MainDeviceDetailsClientListRecyclerViewAdapter
		extends RecyclerView.Adapter<MainDeviceDetailsClientListRecyclerViewAdapter.ViewHolder>
{
	/**
	 * Used for resources and string formatting while binding rows.
	 */
	private final Context context;
	private final Mode mode;
	private final OnClickListener listener;
	private final AsyncListDiffer<ClientStatus> asyncListDiffer;
	
	MainDeviceDetailsClientListRecyclerViewAdapter(Context context) {
		this(context, Mode.DEFAULT, null);
	}
	
	MainDeviceDetailsClientListRecyclerViewAdapter(Context context, Mode mode, OnClickListener listener) {
		this.context = context;
		this.mode = mode;
		this.listener = listener;
		// Same MAC means same client, so a client whose IP or rate changes is updated in place
		// rather than removed and re-inserted; getMAC must not return null here.
		this.asyncListDiffer = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<ClientStatus>() {
			@Override
			public boolean areItemsTheSame(@NonNull ClientStatus oldItem, @NonNull ClientStatus newItem) {
				return oldItem.getMAC().equals(newItem.getMAC());
			}
			
			@Override
			public boolean areContentsTheSame(@NonNull ClientStatus oldItem, @NonNull ClientStatus newItem) {
				return oldItem.equals(newItem);
			}
		});
		// Called after each submitted list is applied; a null submission arrives as an empty
		// current list.
		this.asyncListDiffer.addListListener(new AsyncListDiffer.ListListener<ClientStatus>() {
			@Override
			public void onCurrentListChanged(@NonNull List<ClientStatus> previousList, @NonNull List<ClientStatus> currentList) {
				if (listener != null) {
					listener.onListUpdated(previousList, currentList);
				}
			}
		});
	}
			
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_device_client_list_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position)
	{
		// Reads the differ's current list, the same list getItemCount reports, so positions match
		// during an update.
		final ClientStatus clientStatus = asyncListDiffer.getCurrentList().get(position);
		final String name = this.mode == Mode.SPEEDFUSION_CLOUD ?
				clientStatus.getSpeedFusionCloudName() :
				clientStatus.getDisplayName();
		holder.nameTextView.setText(name);
		if (TextUtils.isEmpty(clientStatus.getIP()))
		{
			holder.ipTextView.setText(R.string.no_ip);
		}else{
			holder.ipTextView.setText(clientStatus.getIP());
		}
		holder.macTextView.setText(clientStatus.getDisplayMAC(context.getResources()));
		holder.statusImageView.setImageResource(getStatusImageResId(clientStatus.isActive(), clientStatus.getTypeType(), clientStatus.getSignalLevel()));
		
		// Additional client details
		boolean showSignal = this.mode == Mode.DEFAULT && clientStatus.isActive() && clientStatus.getTypeType() == ClientStatus.Type.WIRELESS;
		// INVISIBLE keeps the space of the signal and SSID views, so the row layout does not shift
		// between wired and wireless clients.
		int signalVisibility = showSignal ? View.VISIBLE : View.INVISIBLE;
		if (showSignal) {
			holder.signalTextView.setText(StringUtil.formatSignal(context, clientStatus.getSignal()));
			holder.ssidTextView.setText(clientStatus.getSSID());
		}
		holder.signalTextView.setVisibility(signalVisibility);
		holder.ssidTextView.setVisibility(signalVisibility);
		
		boolean showUpload = this.mode == Mode.DEFAULT && clientStatus.getRateUp() > 0;
		if (showUpload) {
			// The rate is multiplied by 1000 before formatting; example: a rate of 5 is passed as
			// 5000.
			holder.upTextView.setText(context.getText(R.string.upload_symbol_prefix) +
					UnitConvertor.StringByteCountNoDecimal(clientStatus.getRateUp() * 1000, true));
		}
		holder.upTextView.setVisibility(showUpload ? View.VISIBLE : View.INVISIBLE);
		boolean showDownload = this.mode == Mode.DEFAULT && clientStatus.getRateDown() > 0;
		if (showDownload) {
			holder.downTextView.setText(context.getText(R.string.download_symbol_prefix) +
					UnitConvertor.StringByteCountNoDecimal(clientStatus.getRateDown() * 1000, true));
		}
		holder.downTextView.setVisibility(showDownload ? View.VISIBLE : View.INVISIBLE);
		
		boolean showWarning = this.mode == Mode.SPEEDFUSION_CLOUD && !TextUtils.isEmpty(clientStatus.getWarningMessage());
		if (showWarning) {
			holder.warningTextView.setText(clientStatus.getWarningMessage());
		}
		// Unlike the rate and signal views, the warning uses GONE, so its space collapses when
		// there is no warning.
		holder.warningTextView.setVisibility(showWarning ? View.VISIBLE : View.GONE);

		// Reset on every bind, since a recycled holder may carry false from a click on a previous
		// item.
		holder.isClickable = true;
		if (this.listener != null)
		{
			holder.mView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener's return value becomes the new flag, so returning false blocks
					// further clicks on this holder until it is rebound; the position is read at
					// click time and can differ from the bound position.
					if (holder.isClickable)
					{
						holder.isClickable = MainDeviceDetailsClientListRecyclerViewAdapter.this.listener.onClientClicked(
								clientStatus, holder.getAdapterPosition());
					}
				}
			});
		}
	}

	@Override
	public int getItemCount()
	{
		return this.asyncListDiffer.getCurrentList().size();
	}

	static class ViewHolder
			extends RecyclerView.ViewHolder
	{
		final View mView;
		boolean isClickable = true;
		final ImageView statusImageView;
		final TextView nameTextView;
		final TextView ipTextView;
		final TextView macTextView;

		final TextView ssidTextView, signalTextView, upTextView, downTextView, warningTextView;

		ViewHolder(View view)
		{
			super(view);
			this.mView = view;

			this.statusImageView = view.findViewById(R.id.clientIconImageView);
			this.nameTextView = view.findViewById(R.id.clientNameTextView);
			this.ipTextView = view.findViewById(R.id.clientIpTextView);
			this.macTextView = view.findViewById(R.id.clientMacTextView);
			this.warningTextView = view.findViewById(R.id.clientWarningTextView);
			this.ssidTextView = view.findViewById(R.id.clientSSIDTextView);
			this.signalTextView = view.findViewById(R.id.clientSignalTextView);
			this.upTextView = view.findViewById(R.id.clientUpTextView);
			this.downTextView = view.findViewById(R.id.clientDownTextView);
		}

	}

	/**
	 * Inactive clients get the power-off icon whatever their type. Wireless levels below 0 count
	 * as 0 and levels above 4 use the level 5 icon; example: -2 gives level 0, 7 gives level 5.
	 * L2TP, PPTP, PEPVPN and OPENVPN show a lock, and any other type shows the wired icon.
	 */
	private static int getStatusImageResId(boolean isActive, ClientStatus.Type type, int signalLevel)
	{
		if (!isActive)
		{
			return R.drawable.ic_power_off_black_24;
		}
		switch(type)
		{
			case WIRELESS:
			{
				switch(Math.max(0, signalLevel))
				{
					case 0:
						return R.drawable.ic_signal_wifi_0_level_primary_24;
					case 1:
						return R.drawable.ic_signal_wifi_1_level_primary_24;
					case 2:
						return R.drawable.ic_signal_wifi_2_level_primary_24;
					case 3:
						return R.drawable.ic_signal_wifi_3_level_primary_24;
					case 4:
						return R.drawable.ic_signal_wifi_4_level_primary_24;
					default:
						return R.drawable.ic_signal_wifi_5_level_primary_24;
				}
			}
			case L2TP:
			case PPTP:
			case PEPVPN:
			case OPENVPN:
			{
				return R.drawable.ic_lock_black_24;
			}
			default:
				return R.drawable.ic_settings_ethernet_black_24;
		}
	}

	/**
	 * The list is handed to the differ as is, and the differ keeps using it, so the caller must
	 * not change it afterwards.
	 */
	void notifyClientListUpdated(ArrayList<ClientStatus> clientStatusArrayList) {
		this.asyncListDiffer.submitList(clientStatusArrayList);
	}
	
	/**
	 * Submits a copy, so later changes to the caller's list do not reach the differ, and
	 * submitting the same caller list again still yields a diff, since the differ ignores a list
	 * identical to the one it holds.
	 */
	void notifyClientListUpdatedNew(ArrayList<ClientStatus> clientStatusArrayList) {
		ArrayList<ClientStatus> newList = clientStatusArrayList != null ? new ArrayList<>(clientStatusArrayList) : null;
		this.asyncListDiffer.submitList(newList);
	}
	
	interface OnClickListener {
		void onListUpdated(@NonNull List<ClientStatus> previousList, @NonNull List<ClientStatus> currentList);
		/**
		 * Returns whether the clicked row should keep accepting clicks.
		 */
		boolean onClientClicked(ClientStatus client, int position);
	}
	
	enum Mode {
		DEFAULT,
		SPEEDFUSION_CLOUD
	}
}
