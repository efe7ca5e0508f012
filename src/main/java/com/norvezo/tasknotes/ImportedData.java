/*
 * Holds the parsed contents of an import. The lists and maps start empty so that callers can add
 * to them without null checks, while indexTable starts null. LinkedHashMap keeps settings and
 * values in insertion order.
 */
package com.norvezo.tasknotes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ImportedData {

    //array lists
    public ArrayList taskList=null, tagList=null,noteList=null,reminderList=null, attachmentList =null;
    public List filterList=null;
    //hash maps
    public LinkedHashMap settingMap=null,valueMap=null;
    //indexes
    public IndexTable indexTable=null;

    public ImportedData(){

        taskList=new ArrayList();
        tagList=new ArrayList();
        noteList=new ArrayList();
        reminderList = new ArrayList();
        attachmentList = new ArrayList();
        filterList=new ArrayList();

        settingMap=new LinkedHashMap();
        valueMap=new LinkedHashMap();
    }
}
