package fr.norroto.library.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

 /**
 *  ObjectCloner
 *	A Class for permit a deep object copy
 */

public class ObjectCloner {

    // Prevent the static class from being instantiated.
    private ObjectCloner() {
		// Nothing specific to init
    }

    /**
     * Deep copy an Object
     * @param obj Object to copy, needs to implement Serializable
     * @return Object null if the cloning fails
     */
    public static Object deepCopy(Object obj) {

        // The whole object graph must be Serializable. Any failure is printed and returns null, so
        // a null result looks the same whether obj was null or the copy failed.
        Object objCopy = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        ByteArrayOutputStream bos = null;

        try{
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);

            // serialize and pass the object
            oos.flush();
            // Reading back from bytes shares no references with obj. Transient fields come back
            // with their default values.
            ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
            ois = new ObjectInputStream(bin);

            // return the new object
            objCopy = ois.readObject();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
                // A failure to close is only printed, and a copy already read is still returned.
                // Closing oos also closes bos.
                try {
                    if (oos != null)
                        oos.close();
                    if (ois != null)
                        ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return objCopy;
    }
 }
