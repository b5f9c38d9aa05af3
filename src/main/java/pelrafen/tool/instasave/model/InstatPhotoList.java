package pelrafen.tool.instasave.model;

import java.util.ArrayList;

/**
 * The stored history: Gson writes it as {"list":[…]}, the form InstaPhotoParser reads back.
 */
public class InstatPhotoList {
    public ArrayList<InstaPhoto> list;
}
