package travel.opas.client.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.IModel.IModelNode;
import org.tellevik.core2.IModel.IModelObject;
import org.tellevik.core2.IModel.IModelProperty;
import org.tellevik.core2.IModel.IModelRel;
import org.tellevik.core2.base.AModel;

import travel.opas.client.util.Log;

/**
 * Builds one SQLite database per model: a table for each downloadable object (nested objects
 * included) and one for each relationship. Only rows are cleared later; tables are never dropped
 * here.
 */
public abstract class AModelDbHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = AModelDbHelper.class.getSimpleName();

    protected final AModel mModel;
    private final boolean mAddJsonColumn;

    public AModelDbHelper(Context context, AModel model, boolean addJsonColumn) {
        // The file name is the model scheme plus ".db", and the model version is the SQLite
        // version, so raising the model version sends existing files through onUpgrade instead of
        // onCreate.
        super(context, model.getScheme() + ".db", null, model.getVersion());
        mModel = model;
        mAddJsonColumn = addJsonColumn;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off per connection, and onConfigure runs on every open.
        // Without this the REFERENCES ... ON DELETE CASCADE columns built below would not cascade.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "onCreate called, db=%s", db.getPath());

        // Create SQL tables here
        List<? extends IModelObject> objects = mModel.getObjects();
        // Objects with their nested children go first, then relationships, whose columns point at
        // object tables.
        for (IModelNode object : objects) {
            visitNodeOnCreate(db, object, null);
        }

        List<? extends IModelRel> rels = mModel.getRels();
        for (IModelNode rel : rels) {
            visitNodeOnCreate(db, rel, null);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade called, db=%s, oldVersion=%s newVersion=%s",
                db.getPath(), Integer.toString(oldVersion), Integer.toString(newVersion));
    }

    /**
     * Retrieves the name of the table that corresponds to the object or relationship.
     *
     * @param node Object or relationship to retrieve the name of the table
     * @return Table name for the object or relationship
     * @throws RuntimeException In case the node is not an object nor a relationship
     */
    public static String getTableName(IModelNode node) {
        // Non-downloadable nodes only get a warning here. A name is still returned even though no
        // table is created for them.
        if (!node.isDownloadable())
            Log.w(LOG_TAG, "Requesting the table name for the non-downloadable object %s", node.getPath());

        // Only objects and relationships map to tables. The name replaces every dot in the path
        // with an underscore, e.g. "tour.stop" gives "tour_stop".
        if (!node.isObject() && !node.isRel())
            throw new RuntimeException("Requesting a table name for the object that's not an object or relationship %s"
                    + node.getPath());

        // Replace dots in the path with underscores
        return StringUtils.replaceChars(node.getPath(), '.', '_');
    }

    /**
     * Depth-first: a parent's table is created before its children's, and the parent is passed
     * down so each child gets a reference column. A non-downloadable node is skipped together with
     * its whole subtree.
     */
    protected void visitNodeOnCreate(SQLiteDatabase db, IModelNode node, IModelNode parent) {
        // Do not create tables for the non-downloadable nodes
        if (!node.isDownloadable()) {
            Log.d(LOG_TAG, "node %s skipped since it's not downloadable", node.getPath());
            return;
        }

        String path = node.getPath();
        if (node.isObject()) {
            Log.d(LOG_TAG, "Visiting object %s", path);
            IModelObject obj = (IModelObject) node;

            // Add the table referenced by this node
            createTableForObject(db, obj, parent);

            // Recursively create child tables (if any)
            List<? extends IModelObject> objects = obj.getObjects();
            for (IModelNode child : objects) {
                visitNodeOnCreate(db, child, node);
            }
        } else if (node.isRel()) {
            Log.d(LOG_TAG, "Visiting relationship %s", path);
            createTableForRel(db, (IModelRel) node);
        }
    }

    /**
     * Columns in order are the primary key, then one parent column set, then property columns,
     * then optional json. The parent set is either a reference to the direct parent or, for
     * top-level objects, what the subclass supplies.
     */
    protected void createTableForObject(SQLiteDatabase db, IModelObject object, IModelNode parent) {
        Log.d(LOG_TAG, "Prepare table for the object name=%s parent=%s", object.getPath(), (parent != null ? parent.getName() : "none"));

        List<String> columns = new LinkedList<>();

        // Primary key
        columns.add(constructPrimaryKeyString(object));

        // Parent table column: either a reference to the direct parent object,
        // or the parent columns provided by the subclass.
        boolean parentRef = addForeignKey(object, parent);
        // This is null for a top-level object or a non-object parent, and then the subclass
        // columns are used instead.
        String parentColumn = constructParentReferenceColumn(parent, parentRef);
        if (parentColumn != null)
            columns.add(parentColumn);
        else
            columns.addAll(constructParentTableColumns(object));

        // Properties marked as columns in the table
        columns.addAll(constructPropertiesColumns(object));

        // json column for the full json representation of the object
        if (mAddJsonColumn)
            columns.add("json TEXT");

        onCreateTable(db, getTableName(object), columns, object, parent);
    }

    /**
     * Construct a SQL syntax for the column that is a primary key in the table.
     *
     * @param object Object that requires the primary key (e.g. will become a table)
     * @return SQL syntax for the new column
     */
    protected String constructPrimaryKeyString(IModelObject object) {
        // Only INTEGER and STRING keys are mapped. Any other type, no key or a null key name falls
        // back to the generic autoincrement "id".
        IModelProperty primaryKey = object.getPrimaryKey();
        if (primaryKey != null) {
            String colName = primaryKey.getName();
            String colType = null;
            IModelProperty.Type type = primaryKey.getPropertyType();
            if (type == IModelProperty.Type.INTEGER)
                colType = "INTEGER PRIMARY KEY";
            else if (type == IModelProperty.Type.STRING)
                colType = "STRING PRIMARY KEY";
            else {
                Log.e(LOG_TAG, "Primary key type is INTEGER or STRING supported so far, path=" + primaryKey.getPath());
            }

            if (colName != null && colType != null) {
                return colName + " " + colType;
            }
        }

        // Use generic primary key otherwise
        return "id INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    /**
     * Construct a SQL syntax string that defines a table column that is a
     * REFERENCE to a specified parent object.
     *
     * @param parent    Parent object (column will hold this object's primary key)
     * @param addForeignKey Whether the column references the parent table with
     *                  a REFERENCES .. ON DELETE CASCADE clause.
     * @return null if there is no parent or the parent is not an object, otherwise
     *         a string SQL syntax of the column.
     */
    protected String constructParentReferenceColumn(IModelNode parent, boolean addForeignKey) {
        if (parent == null)
            // Perfectly ok - top object
            return null;

        // Check that it's an object
        if (!parent.isObject()) {
            Log.e(LOG_TAG, "Cannot construct the parent column since it's not an object, path=" + parent.getPath());
            return null;
        }

        String parentTable = getTableName(parent);
        // These defaults match the generic "id INTEGER" key used when the parent declares no
        // usable primary key. The reference then targets the column the parent table really has.
        String colName = "id";
        String colType = "INTEGER";
        IModelProperty parentPrimaryKey = ((IModelObject) parent).getPrimaryKey();
        if (parentPrimaryKey != null) {
            IModelProperty.Type type = parentPrimaryKey.getPropertyType();
            if (type == IModelProperty.Type.INTEGER) {
                colName = parentPrimaryKey.getName();
                colType = "INTEGER"; // Mapping integer to SQL INTEGER type
            } else if (type == IModelProperty.Type.STRING) {
                colName = parentPrimaryKey.getName();
                colType = "STRING"; // Mapping string to SQL STRING type
            } else {
                Log.e(LOG_TAG, "Primary key type is INTEGER or STRING supported so far, path=" + parentPrimaryKey.getPath());
            }
        }

        // returned syntax for the object reference column is
        // <table_name>_id INTEGER REFERENCES <table_name>(id) ON DELETE CASCADE
        StringBuilder sb = new StringBuilder();
        // The column is the parent table name, "_" and the key name. E.g. parent "tour.stop" with
        // key "uuid" gives "tour_stop_uuid STRING REFERENCES tour_stop(uuid) ON DELETE CASCADE",
        // so deleting a parent row removes its child rows.
        sb.append(parentTable).append('_').append(colName).append(' ').append(colType);
        if (addForeignKey) {
            sb.append(" REFERENCES ").append(parentTable).append('(').append(colName).append(')');
            sb.append(" ON DELETE CASCADE");
        }
        return sb.toString();
    }

    /**
     * Create a list of columns that correspond to the object's properties of the object.
     *
     * @param object Object to create columns for
     * @return List of the column definitions for
     */
    protected final List<String> constructPropertiesColumns(IModelObject object) {
        List<String> columns = new LinkedList<>();

        List<? extends IModelProperty> props = object.getProperties();
        for (IModelProperty prop : props) {
            // Consider only properties that are marked as columns
            if (prop.isColumn()) {
                columns.add(constructPropertyColumn(prop, null));
            }
        }

        return columns;
    }

    /**
     * Construct a list of columns that are required by the model
     * to store parent references of the given object.
     *
     * @param node Object to construct parent columns for
     * @return List of column definitions
     */
    protected abstract List<String> constructParentTableColumns(IModelNode node);

    /**
     * Construct a single SQL syntax for the property column
     *
     * @param property Property to construct the column for
     * @param defValue Default value of the column (if any). Otherwise null
     * @return SQL statement that defines the column
     */
    protected final String constructPropertyColumn(IModelProperty property, String defValue) {
        // A non-column property yields null. constructPropertiesColumns filters these out first,
        // so no null reaches the column list from there.
        if (!property.isColumn()) {
            return null;
        }

        // Since SQL does not support booleans, all booleans are going to
        // be stored as integers and all other non-integer types as TEXT.
        IModelProperty.Type type = property.getPropertyType();
        String colType;
        // INTEGER and BOOLEAN are stored as INTEGER, with booleans as 0/1. Every other type,
        // including future enum values, becomes TEXT.
        switch(type) {
            case INTEGER:
            case BOOLEAN:
                colType = "INTEGER";
                break;

            default:
                colType = "TEXT";
                break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(property.getName()).append(' ').append(colType);
        if (defValue != null) {
            // defValue is appended verbatim, so a text default must be passed already quoted.
            sb.append(" DEFAULT ").append(defValue);
        }

        return sb.toString();
    }

    protected void createTableForRel(SQLiteDatabase db, IModelRel r) {
        Log.d(LOG_TAG, "Prepare table for the relationship name=%s ", r.getPath());

        // Both refs must point to existing objects
        String ref1 = r.getRef1();
        String ref2 = r.getRef2();
        IModelNode node1 = mModel.findNodeByPath(ref1);
        // A missing or non-object ref only logs and skips this relationship's table; no exception
        // is thrown.
        if (node1 == null) {
            Log.e(LOG_TAG, "Referenced node not found " + ref1);
            return;
        } else if (!node1.isObject()) {
            Log.e(LOG_TAG, "Referenced node not an object " + ref1);
            return;
        }

        IModelNode node2 = mModel.findNodeByPath(ref2);
        if (node2 == null) {
            Log.e(LOG_TAG, "Referenced node not found " + ref2);
            return;
        } else if (!node2.isObject()) {
            Log.e(LOG_TAG, "Referenced node not an object " + ref2);
            return;
        }

        IModelObject obj1 = (IModelObject) node1;
        IModelObject obj2 = (IModelObject) node2;

        List<String> columns = new LinkedList<>();
        // Generate a generic primary key for the table
        columns.add("id INTEGER PRIMARY KEY AUTOINCREMENT");
        // Add a reference column for each referenced object of the relationship
        columns.add(constructParentReferenceColumn(obj1, addForeignKey(r, obj1)));
        columns.add(constructParentReferenceColumn(obj2, addForeignKey(r, obj2)));

        onCreateTable(db, getTableName(r), columns, r, null);
    }

    /**
     * Executes SQL create table with all the provided parameters
     *
     * @param db Database to execute table create statement on
     * @param tableName Table name
     * @param columns Columns to create
     * @param node Node corresponding to the table
     * @param parent A parent of the node or null in case it's a top-level
     */
    protected void onCreateTable(SQLiteDatabase db, String tableName, List<String> columns, IModelNode node, IModelNode parent) {
        Log.i(LOG_TAG, "Create table for %s: name=%s columns=%s",
                node.getPath(), tableName, StringUtils.join(columns, ','));
        // The table name is double-quoted so a path that is an SQL keyword still works. Columns
        // are joined with bare commas.
        db.execSQL("CREATE TABLE \"" + tableName + "\" (" + StringUtils.join(columns, ',') + ")");
    }

    /**
     * Deletes the contents of all the model's tables. Operation is executed inside
     * a transaction (e.g. it either succeeds as a whole or otherwise).
     */
    public void dropAllTables() {
        // On a new file this also runs onConfigure and onCreate first, so the tables exist before
        // rows are deleted.
        SQLiteDatabase db = getWritableDatabase();

        Log.d(LOG_TAG, "Drop all tables called, db=%s", db.getPath());
        // All deletes share one transaction. Any exception skips setTransactionSuccessful, and
        // endTransaction then rolls every delete back.
        db.beginTransaction();

        try {
            List<? extends IModelObject> objects = mModel.getObjects();
            for (IModelNode object : objects) {
                visitNodeOnDrop(db, object, null);
            }

            List<? extends IModelRel> rels = mModel.getRels();
            for (IModelNode rel : rels) {
                visitNodeOnDrop(db, rel, null);
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    private void visitNodeOnDrop(final SQLiteDatabase db, final IModelNode node, final IModelNode parent) {
        // Do not try to delete non-existing tables
        if (!node.isDownloadable()) {
            Log.d(LOG_TAG, "visitNodeOnDrop() node %s skipped since it's not downloadable", node.getPath());
            return;
        }

        String path = node.getPath();
        if (node.isObject()) {
            Log.d(LOG_TAG, "Deleting object %s", path);
            IModelObject obj = (IModelObject) node;

            String tableName = getTableName(node);
            // Parent rows are deleted before child tables are visited. With cascading references
            // the children may already be empty, which delete handles as zero rows.
            db.delete(tableName, null, null);

            // Visit the children as well to clear their tables
            List<? extends IModelObject> objects = obj.getObjects();
            for (IModelNode child : objects) {
                visitNodeOnDrop(db, child, node);
            }

        } else if (node.isRel()) {
            Log.d(LOG_TAG, "Deleting relationship %s", path);
            // Just delete the whole table
            db.delete(getTableName(node), null, null);
        }
    }

    /**
     * Decides whether a reference column gets REFERENCES ... ON DELETE CASCADE. Relationships
     * never do, objects only when useParentCascadeDelete is set, and any other node kind gets
     * true.
     */
    protected boolean addForeignKey(final IModelNode node, final IModelNode parent) {
        if( node.isRel() ) {
            // Relationship is used only for bridging objects - definite no
            return false;
        }

        if( node.isObject() ) {
            // Only if declared as cascade delete
            return ((IModelObject) node).useParentCascadeDelete();
        }

        // Neither an object nor a relationship
        return true;
    }
}
