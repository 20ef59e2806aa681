package com.lornerex.utility;

/**
 * The inputs a terminal can ask the cashier for, by the command of the cashier display request.
 */
public enum EnumDeviceInput {
    DECIMALS("GetDecimals"),
    CONFIRMATION("GetConfirmation"),
    CHAR("GetChar"),
    MENU("GetMenu");

    private final String command;

    EnumDeviceInput(String command) {
        this.command = command;
    }

    /**
     * The input asked by this command (or constant name), null when the command asks nothing.
     */
    public static EnumDeviceInput fromName(String name) {
        if (name == null)
            return null;
        for (EnumDeviceInput input : values()) {
            if (input.command.equalsIgnoreCase(name) || input.name().equalsIgnoreCase(name))
                return input;
        }
        return null;
    }
}
