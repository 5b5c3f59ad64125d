/*
 * Holds one server row from the database: its id, product code and display name.
 */
package fr.norroto.library;

public class Server {
    public static final int TYPE_SERVER = 0;

    private long id;
    private String product_code;
    private String name;

    public Server(Long id, String product_code, String name) {
        this.id = id;
        this.product_code = product_code;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getProductCode() {
        return product_code;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the product code when the name is empty; a null name throws
     * NullPointerException.
     */
    public String getTitle() {
        return ((name.equals("")) ? product_code : name);
    }
}
