package ru.org.dalbemex.geo;

import javax.servlet.http.HttpServletRequest;

/**
 * The client of a request, known by its address.
 */
public class Client {
    final String address;

    Client(String address) {
        this.address = address;
    }

    public static Client get(HttpServletRequest req) {
        // This is the direct peer, so behind a proxy it is the proxy's address.
        return new Client(req.getRemoteAddr());
    }

    @Override
    public String toString() {
        return address;
    }
}
