package G5.BusinessLogic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectByteManipulation {

	/**
	 * Method to convert Java Objects to serialized bytes
	 * 
	 * @param theObject
	 *            to be serialized to bytes
	 * @return byte array of the Java Object, or null if serialization fails
	 */
	public static byte[] objectToBytes(Object theObject) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream so = new ObjectOutputStream(bo);
			so.writeObject(theObject);
			so.flush();
			return bo.toByteArray();
		} catch (NullPointerException e) {
			return null;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Method to convert serialized bytes to Java Objects
	 * 
	 * @param byteArray
	 *            to be deserialized in a Java Object
	 * @return Java Object, or null if deserialization fails
	 */
	public static Object bytesToObject(byte[] byteArray) {
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(byteArray);
			ObjectInputStream si = new ObjectInputStream(bi);
			return si.readObject();
		} catch (NullPointerException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
