package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;

import java.util.UUID;

import eu.galrezo.primaerp.time.android.beans.Client;

/**
 * The client form for a new client: EditClientFragment on a fresh client (state "new"), which
 * is inserted instead of updated.
 */
public class AddClientFragment extends EditClientFragment {

	/**
	 * Every form instance starts from a client with a new random UUID as its id, kept under the
	 * "Client" argument.
	 */
	public AddClientFragment() {
		Bundle args = new Bundle();
		args.putSerializable("Client", new Client(UUID.randomUUID().toString()));
		setArguments(args);
	}

	/**
	 * Returns true when the client was stored, false after the form showed its error.
	 */
	public boolean addClient() {
		// The new client has no row yet, so the form's update writes nothing and add stores it.
		return editClient() && getClient().add(getActivity());
	}
}
