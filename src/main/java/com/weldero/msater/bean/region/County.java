/*
 * Leaf of the region tree beneath City: an id and a name as strings, with setters that accept null
 * and a toString that quotes both.
 */
package com.weldero.msater.bean.region;

public class County {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "County{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
