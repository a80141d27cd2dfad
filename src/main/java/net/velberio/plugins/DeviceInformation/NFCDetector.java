package net.velberio.plugins.DeviceInformation;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

public class NFCDetector
{
	public enum NFC_STATUS
	{
		NOT_INSTALLED,
		NOT_SUPPORTED,
		INACTIVE,
		ACTIVE
	}

  private Context mContext;

	/**
	 * @param ctx  <code>Context</code> used to reach the NFC service.
	 */
  public NFCDetector(Context ctx)
	{
    this.mContext = ctx;
  }

	/**
	 * Return <code>NFC_STATUS</code> for NFC Status on device.
	 *
	 * @return <code>NFC_STATUS</code>.
	 */
  public NFC_STATUS getNfcStatus()
	{

		// Get NfcManager
		NfcManager manager = (NfcManager) mContext.getSystemService(Context.NFC_SERVICE);

		// Get NfcAdapter using NfcManager
		NfcAdapter adapter = manager.getDefaultAdapter();

		// A null adapter means the device has no NFC hardware; this check comes first so the
		// adapter is known to be non-null below.
		if (adapter == null) {

			return NFC_STATUS.NOT_INSTALLED;

		} else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

			// Devices below KitKat are reported as NOT_SUPPORTED even when they have an adapter.
			return NFC_STATUS.NOT_SUPPORTED;

		} else {

			if ((adapter != null) && (adapter.isEnabled())) {

				return NFC_STATUS.ACTIVE;

			} else {

				return NFC_STATUS.INACTIVE;
			}
		}
  }
}
