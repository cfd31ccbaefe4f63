/*
 * Base for rows that mirror a remote versioned object. Subclasses define when a row is stale, when
 * it matches a remote one, and when all its files are downloaded; tryToUpgrade then records the
 * new version and saves. copy overwrites column values from a fresh remote object. deleteUnused
 * removes stored rows that have no remote match.
 */
package io.kam.app.model;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.util.ReflectionUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public abstract class VersionedModel extends Model implements Serializable{

	protected static final String TAG = VersionedModel.class.getSimpleName();
	
	private static final long serialVersionUID = -7321766790689676247L;

	public boolean is_hardcoded = false;
	
	public abstract boolean isDirty();
	
	public abstract boolean isSimilarTo(VersionedModel other);
	
	public abstract boolean isReadyToUpgrade();
	
	public abstract void upgradeVersion();
	
	public final void tryToUpgrade(){
		
		// Locking on this makes the readiness check, the version change and the save one step for
		// concurrent callers on the same object.
		synchronized (this) {
			if (isReadyToUpgrade()){
				upgradeVersion();
				save();
			}
		}
	}

    public void copy(VersionedModel other){

        TableInfo tableInfo = Cache.getTableInfo(getClass());

        // Only mapped columns are visited, so non-column state such as download flags and
        // is_hardcoded stays unchanged.
        for (Field field: tableInfo.getFields()){

            final String fieldName = tableInfo.getColumnName(field);
            Class<?> fieldType = field.getType();

            try {

                // copy plain columns only; the row id, local_* state and model references stay
                if (!"Id".equals(fieldName) && !fieldName.startsWith("local_") && !ReflectionUtils.isModel(fieldType)) {
                    Object newValue = field.get(other);
                    field.set(this, newValue);
                }
            } catch (IllegalArgumentException e) {
                // A failed field is logged and skipped; the remaining fields still copy.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
	
	public static void deleteUnused(List<? extends VersionedModel> suspects, List<? extends VersionedModel> remotes){
		
		if (suspects != null){
			for (VersionedModel f: suspects) {
				// A null remote list deletes every suspect; an empty list has the same result,
				// because nothing matches.
				if (remotes == null){
					f.delete();
				}
				else{
					boolean safe = false;
					for (VersionedModel r : remotes) {
						if (r.isSimilarTo(f)) {
							safe = true;
							break;
						}
					}
					if (!safe) {
						f.delete();
					}
				}
			}
		}
	}
}
