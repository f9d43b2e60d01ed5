package model;

import pay.PayType;

/** The backend's pay popup. */
public class PopupData implements PayType {
    public int id;
    public String title;
}
