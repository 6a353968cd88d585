/*
 * Holds one catalogue entry as MainActivity.cargar parses it; its fields are set only in the
 * constructor and have no setters.
 */
package es.norroza.dubbing.clases;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * A clip served by the dubbing server, and the plain HTTP GET that every screen uses to reach it.
 */
public class Videos {

    private int id;
    private String nombre;
    private String categoria;

    public Videos(int id, String nombre, String categoria) {
        this.id = id;
        this.nombre = nombre;
        this.categoria = categoria;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getCategoria() {
        return categoria;
    }

    /**
     * Returns the body of the URL as a String, or null when the request fails.
     */
    public static String getFromURL(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // The "\\A" delimiter matches only at the start of the input, so next() returns the
            // whole body as one token. An empty body has no token, which is why the "" branch
            // exists; it keeps an empty reply apart from the null that signals a failure.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
