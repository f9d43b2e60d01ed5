package model;

public class PayResponse {
    /** Null when the answer has no popup. */
    public PopupData popupData;
}
