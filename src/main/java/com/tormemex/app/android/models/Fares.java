package com.tormemex.app.android.models;

/**
 * The four prices of a trip between two stops, as the fares service writes them.
 */
public class Fares {
    private final String cashFare;
    private final String bonoFare;
    private final String studentFare;
    private final String jubiladoFare;

    public Fares(String cashFare, String bonoFare, String studentFare, String jubiladoFare) {
        this.cashFare = cashFare;
        this.bonoFare = bonoFare;
        this.studentFare = studentFare;
        this.jubiladoFare = jubiladoFare;
    }

    public String getCashFare() {
        return cashFare;
    }

    public String getBonoFare() {
        return bonoFare;
    }

    public String getStudentFare() {
        return studentFare;
    }

    public String getJubiladoFare() {
        return jubiladoFare;
    }
}
