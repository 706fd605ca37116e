package com.garribex.types;

/**
 * A length unit offered to the user: a display name (such as "Meter") and the symbol stored in
 * the survey files (such as "m").
 */
public final class LengthUnit {
    private final String name;
    private final String symbol;

    /**
     * Immutable; Constant.toMetre matches on the symbol.
     */
    public LengthUnit(String name, String symbol) {
        this.name = name;
        this.symbol = symbol;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }
}
