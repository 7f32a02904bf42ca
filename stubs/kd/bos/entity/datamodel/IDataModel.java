// Stand-in for the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int parentRow);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    void beginInit();

    void endInit();
}
