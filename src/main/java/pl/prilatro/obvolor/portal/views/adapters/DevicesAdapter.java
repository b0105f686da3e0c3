/*
 * Lists the devices held by DevicesProvider, one row each, with a description built from agent,
 * agent version, OS, OS version and the last login value. When MmLoginManager reports a tester,
 * the row also shows the device uid. update only tells the RecyclerView that the whole list
 * changed, so callers invoke it after the provider's data changes.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.DevicesProvider;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.models.Device;

@EBean
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    @Bean
    DevicesProvider devicesProvider;

    @Bean
    MmLoginManager loginManager;

    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Device device = devicesProvider.getDevice(position);

        String agent = device.getAgent();
        // The agent version is appended with a separating space only when it is non-empty.
        if (!TextUtils.isEmpty(device.getAgentVersion()))
            agent += " " + device.getAgentVersion();

        String osVersion = device.getOsVersion();
        osVersion = TextUtils.isEmpty(osVersion) ? "" : (" " + osVersion);
        String os = device.getOs();

        // Agent A with version V, OS O and OS version W give "A V (O W) od " followed by the last
        // login value. An empty OS and OS version give "A V () od ...".
        String desc = agent + ' ' + '(' + (TextUtils.isEmpty(os) ? "" : os) + osVersion + ')' + " od " + device.getLastLoggedAt();

        // Testers get the overload that also shows the device uid.
        if (loginManager.isTester())
            holder.setText(desc, device.getUid());
        else
            holder.setText(desc);
    }

    @Override
    public int getItemCount() {
        return devicesProvider.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView text;
        private final TextView deviceId;

        public ViewHolder(View view) {
            super(view);

            this.text = (TextView)view.findViewById(R.id.text);
            this.deviceId = (TextView)view.findViewById(R.id.deviceId);
        }

        /**
         * Visibility is set in both overloads because holders are recycled between tester and
         * non-tester binds.
         */
        public void setText(String description, String deviceId) {
            this.text.setText(description);
            this.deviceId.setVisibility(View.VISIBLE);
            this.deviceId.setText(deviceId);
        }

        public void setText(String description) {
            this.text.setText(description);
            this.deviceId.setVisibility(View.GONE);
        }

    }
}
