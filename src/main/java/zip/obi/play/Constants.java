/*
 * Fixed UUIDs and one short code held as public static fields for other classes to read.
 * SERVICE_DATA_SHORT holds the same 0x1809 that appears in the first group of SERVICE_DATA_UUID.
 */
package zip.obi.play;

import java.util.UUID;

public class Constants {
	public static UUID		BROADCAST_UUID					= UUID.fromString("73d03f35-5088-4c0c-89c2-68be9df3fcde");
	public static UUID		SERVICE_UUID					= UUID.fromString("73d03f35-5088-4c0c-89c2-68be9ddbf3fc");
	public static UUID		SERVICE_DATA_UUID				= UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
	public static short		SERVICE_DATA_SHORT				= 0x1809;
	public static UUID		CHARACTERISTIC_DATA_READ_UUID	= UUID.fromString("3be933d6-4718-4d64-9281-d64978c1cc22");
	public static UUID		CHARACTERISTIC_DATA_WRITE_UUID	= UUID.fromString("5d16e4d1-e5d6-4ed5-8e4f-14fd624f9619");
	public static final UUID	NOTIFICATION_DESCRIPTOR_UUID	= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
