/*
 * Loads the phone user's past ride requests from the backend and lists them, and opens a detail
 * screen for a tapped entry. Once the view exists, requestHistory posts the user id through
 * ServerCommunication with this fragment as the ServerConnect callback, and a progress dialog is
 * shown. getResponse turns each JSON entry into a Request holding a Service and its Driver,
 * appends it to history and binds the list to a HistoryFragmentAdapter. history is shared between
 * that adapter and onItemClick, so list positions map straight to entries.
 */
package com.mp.moviplus;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mp.helpers.PersonalizedProgressDialog;
import com.mp.helpers.ServerCommunication;
import com.mp.helpers.ServerConnect;
import com.mp.navigation.adapters.HistoryFragmentAdapter;
import com.mp.objects.Brain;
import com.mp.objects.Driver;
import com.mp.objects.Request;
import com.mp.objects.Service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment implements ServerConnect, AdapterView.OnItemClickListener {

    /**
     * Progress dialog shown in onViewCreated and dismissed first thing in getResponse.
     */
    PersonalizedProgressDialog pd;
    ListView itemList;
    /**
     * Backing list for the adapter, in reply order; onItemClick indexes into it by list position.
     */
    List<Request> history;

    public HistoryFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        itemList = (ListView) rootView.findViewById(R.id.lhf_list);
        pd = new PersonalizedProgressDialog(getActivity(), "Conectando", "Por favor espera.");
        // Created empty here so getResponse can append to it and onItemClick can read from it.
        history = new ArrayList<Request>();

        return rootView;
    }

    public void requestHistory() {
        // The user id comes from the shared Brain, so the phone user must already be stored there
        // before this screen opens.
        String params = "userId=" + Brain.sharedBrain(getActivity()).getPhoneUser().getUserId();
        String url = "https://rides-backend.example/requests/getHistorialForUser.json";
        // This fragment is passed as the ServerConnect callback, which is how the reply can come
        // back to getResponse.
        ServerCommunication c = new ServerCommunication(this, params);
        c.request(url);
    }

    /**
     * The request is sent before the dialog is shown, and itemList and pd must already exist from
     * onCreateView.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        requestHistory();
        pd.show();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * "error" and "errorNull" both show the same no-connection alert. Any other reply is parsed as
     * JSON, and a status other than OK leaves the list without an adapter. A missing key or wrong
     * type in any entry throws and is caught below, so the adapter is never set and the
     * no-connection alert is shown.
     */
    public String getResponse(String response) {

        try {

            // Dismissed before the reply is checked, so the dialog closes on every outcome that
            // reaches the try block.
            pd.dismiss();

            if (response.equals("error")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde")
                        .setTitle("ERROR");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (response.equals("errorNull")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde")
                        .setTitle("ERROR");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog d = builder.create();
                d.show();

            } else {
                // A null response throws a NullPointerException on equals above, which only the
                // generic catch handles.
                JSONObject jsonObj = new JSONObject(response);

                String status = jsonObj.getString("status");

                if (status.equals("OK")) {

                    JSONArray list = jsonObj.getJSONArray("list");

                    // Each entry must hold id, point, address and a service object with a nested
                    // driver; the first missing key throws and stops the loop.
                    for (int i = 0; i < list.length(); i++) {

                        JSONObject single = list.getJSONObject(i);

                        String _id = single.getString("id");
                        String point = single.getString("point");
                        String address = single.getString("address");

                        // The time argument is 0 here, unlike the live request in HomeFragment,
                        // which is stamped with the current time.
                        Request r = new Request(0, point, address, "", _id, null);

                        JSONObject service = single.getJSONObject("service");

                        String idServ = service.getString("id");
                        int servPrice = service.getInt("price");
                        String polyline = service.getString("polyline");
                        // Both times are multiplied by 1000, so a timePickUp of 1700 reaches
                        // Service as 1700000.
                        long pickUpTime = service.getLong("timePickUp") * 1000;
                        long arriveTime = service.getLong("timeArrive") * 1000;

                        Service serv = new Service(idServ, "", polyline, servPrice, pickUpTime, arriveTime, null);

                        JSONObject driv = service.getJSONObject("driver");

                        String drivId = driv.getString("id");
                        String name = driv.getString("name");
                        String vehicle = driv.getString("vehicle");
                        String plates = driv.getString("plates");
                        String photo = driv.getString("photo");
                        // The rating is read as a double and narrowed to float for Driver.
                        float rating = (float) driv.getDouble("rating");

                        Driver d = new Driver(drivId, name, "", vehicle, plates, photo, rating);

                        serv.setDriver(d);

                        r.setService(serv);

                        history.add(r);

                    }

                    // The adapter gets the same history list object, so it shows the entries in
                    // the order the loop added them.
                    HistoryFragmentAdapter adapter = new HistoryFragmentAdapter(getActivity(), R.layout.history_list_adapter, history);

                    itemList.setAdapter(adapter);

                    // Click handling is set only when the list was filled, so there are no clicks
                    // into an empty history.
                    itemList.setOnItemClickListener(this);

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            new AlertDialog.Builder(getActivity()).setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR").setPositiveButton("OK", null).show();
        } catch (Exception e) {
            // Other exceptions, such as the NullPointerException from a null reply, are only
            // printed, and no dialog is shown.
            e.printStackTrace();
        }
        // The return value is unused here and is always null.
        return null;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is used as a direct index into history, which matches because the adapter was
        // built from the same list.
        Request req = history.get(position);
        Intent intent = new Intent(getActivity(), HistorySpecificActivity.class);
        // Passing the Request as an extra requires it to be Serializable or Parcelable.
        intent.putExtra("request", req);
        startActivity(intent);
    }
}
