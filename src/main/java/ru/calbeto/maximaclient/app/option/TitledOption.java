/*
 * Mutable pair of a numeric id and a display title.
 */
package ru.calbeto.maximaclient.app.option;

public class TitledOption {
    public int id;
    public String title;
    
    public TitledOption(int id, String title){
        this.id=id;
        this.title=title;
    }
}
