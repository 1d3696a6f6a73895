package ru.calbeto.maximaclient.app.model;

/**
 * Элемент списка значений опции (в том числе тариф): идентификатор, название и комментарий.
 */
public class OptionItem {
    protected int id;
    protected String name;
    protected String comment;

    public OptionItem(int id, String name, String comment) {
        this.id = id;
        this.name = name;
        this.comment = comment;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Сам элемент не отмечен: выбранное значение хранит ListOption.selectedIndex.
     */
    public boolean getValue() {
        return false;
    }
}
