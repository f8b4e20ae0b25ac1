package org.tellevik.core2.base;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tellevik.core2.IJsonObjectUriProvider;
import org.tellevik.core2.IModel;
import org.tellevik.core2.IServerAPI;

import travel.opas.client.util.Log;

public abstract class AModel implements IModel {
    private final static String LOG_TAG = "AModel";

    @SerializedName("objects")
    private LinkedList<ModelObject> mObjects = new LinkedList<ModelObject>();
    @SerializedName("rels")
    private LinkedList<ModelRel> mRels = new LinkedList<ModelRel>();
    @SerializedName("version")
    private int mVersion;
    @SerializedName("scheme")
    private String mScheme;
    private HashMap<String, ModelNode> mPaths;
    private HashMap<String, ModelNode> mDownloadablePaths;
    private IServerAPI mServerAPI;


    public AModel() {
    }

    /**
     * Called when the model is completely loaded. Builds the node paths, validates and dumps the model.
     */
    public void onLoadComplete(IServerAPI api) {
        // Before this runs, the path maps are null and findNodeByPath or getAllPaths would throw.
        Log.d(LOG_TAG, "Loading complete. Do post processing...");
        mServerAPI = api;
        mPaths = new HashMap<String, AModel.ModelNode>();
        mDownloadablePaths = new HashMap<String, AModel.ModelNode>();
        StringBuilder builder = new StringBuilder();
        // Paths must be built before validate(), because node validation fails on any node whose
        // path was never set.
        for (ModelObject root : mObjects) {
            visitNode(builder, root);
        }
        for (ModelRel root : mRels) {
            visitNode(builder, root);
        }
        validate();
        dump();
    }

    protected void validate() {
        for (ModelObject root : mObjects) {
            root.validate();
        }
        for (ModelRel root : mRels) {
            root.validate();
        }
    }

    @Override
    public IModelNode findNodeByPath(String path) {
        return mPaths.get(path);
    }

    @Override
    public IModelObject findObject(String name) {
        // The match ignores case, takes the first in list order and searches only top-level
        // objects, not nested ones. findRel works the same way over the rels.
        for (ModelObject obj : mObjects) {
            if (obj.getName().equalsIgnoreCase(name)) {
                return obj;
            }
        }
        return null;
    }

    @Override
    public IModelRel findRel(String name) {
        for (ModelRel rel : mRels) {
            if (rel.getName().equalsIgnoreCase(name)) {
                return rel;
            }
        }
        return null;
    }

    /**
     * Only paths with at least one dot are accepted: "authors.pictures.link" gives
     * "authors.pictures", but a root path such as "authors" makes substring throw.
     */
    public static String getParentPath(String path) {
        int loc = path.lastIndexOf('.');
        return path.substring(0, loc);
    }

    /**
     * Each node's path is its parent's path plus "." plus its name, so root "authors" -> child
     * object "pictures" -> property "link" gives "authors.pictures.link". Only objects and rels
     * recurse; links and properties are leaves.
     */
    private void visitNode(StringBuilder builder, ModelNode node) {
        // The prefix length is saved so it can be cut back later, letting siblings and the next
        // root reuse one builder.
        int len = builder.length();
        String name = node.getName();
        String path;
        if (builder.length() > 0) {
            builder.append('.');
            builder.append(name);
            path = builder.toString();
        } else {
            builder.append(name);
            path = builder.toString();
        }
        node.setPath(path);
        // On a duplicate path the node visited later replaces the earlier one in the map. Children
        // are visited as objects, then links, then properties, so a property wins over a link or
        // object of the same name.
        mPaths.put(path, node);
        if (node.isDownloadable()) {
            mDownloadablePaths.put(path, node);
        }
        IModelNode.Type type = node.mType;
        if (type == IModelNode.Type.OBJECT) {
            ModelObject obj = (ModelObject) node;
            for (ModelNode child : obj.getObjects()) {
                visitNode(builder, child);
            }
            for (ModelNode child : obj.getLinks()) {
                visitNode(builder, child);
            }
            for (ModelNode child : obj.getProperties()) {
                visitNode(builder, child);
            }
        } else if (type == IModelNode.Type.REL) {
            ModelRel rel = (ModelRel) node;
            for (ModelNode child : rel.getProperties()) {
                visitNode(builder, child);
            }
        }
        // Restores the builder to the parent's prefix. Without this, siblings would get paths like
        // "a.b.c" instead of "a.c", and later roots would not start from an empty builder.
        builder.delete(len, builder.length());
    }

    @Override
    public String getScheme() {
        return mScheme;
    }

    @Override
    public int getVersion() {
        return mVersion;
    }

    @Override
    public IServerAPI getApi() {
        return mServerAPI;
    }

    @Override
    public String getApiVersion() {
        // Before onLoadComplete there is no API, and an empty string is reported.
        return mServerAPI != null ? mServerAPI.getVersion() : "";
    }

    public List<ModelObject> getObjects() {
        return mObjects;
    }

    public List<ModelRel> getRels() {
        return mRels;
    }

    @Override
    public Set<String> getAllPaths(boolean readonly) {
        // With readonly, the live key view of the path map is returned, so removing from it
        // removes paths from the model. Otherwise a separate copy is returned.
        return readonly ? mPaths.keySet() : new HashSet<String>(mPaths.keySet());
    }

    public void dump() {
        Log.i(LOG_TAG, "Scheme=%s, version=%d, api=%s", mScheme, mVersion, getApiVersion());
    }

    @Override
    public IJsonObjectUriProvider getJsonObjectUriProvider() {
        // Always null at this level.
        return null;
    }

    /**
     * A node in the model hierarchy. Can be an object, property, link or rel.
     */
    public static abstract class ModelNode implements IModel.IModelNode {
        @SerializedName("name")
        private String mName;
        @SerializedName("array")
        private boolean mArray = false;
        /**
         * Defaults to true when the JSON has no "downloadable" key.
         */
        @SerializedName("downloadable")
        private boolean mDownloadable = true;
        private String mPath;    // Dynamic path of this node from the model root. Filled by visitor, do not parse from JSON!
        /**
         * This is set by the subclass constructor, not by the "type" JSON key. ModelProperty
         * declares its own mType for that key, which hides this field.
         */
        public final Type mType;

        public ModelNode(Type type) {
            mType = type;
        }

        /**
         * Returns the name of this node. The full path, like "authors.pictures.link", will be build by this name and the names of its parent objects.
         */
        @Override
        public String getName() {
            return mName;
        }

        void setPath(String path) {
            mPath = path;
        }

        /**
         * The full path, like "authors.pictures.link", build by this name and the names of its parent objects.
         */
        @Override
        public String getPath() {
            return mPath;
        }

        /**
         * Returns the type of the node
         */
        public Type getType() {
            return mType;
        }

        /**
         * Returns true if this node is an object
         */
        @Override
        public boolean isObject() {
            return mType == Type.OBJECT;
        }

        /**
         * Returns true if this node is a property like an integer or string, not an object or list
         */
        @Override
        public boolean isProperty() {
            return mType == Type.PROPERTY;
        }

        /**
         * Returns true if this node is a link to another object
         */
        @Override
        public boolean isLink() {
            return mType == Type.LINK;
        }

        /**
         * Returns true if this node is a rel, a virtual table containing links to two other objects
         */
        @Override
        public boolean isRel() {
            return mType == Type.REL;
        }

        /**
         * Returns true if this node is an array of values, objects or links
         */
        public boolean isArray() {
            return mArray;
        }

        /**
         * Returns true if this node is downloadable
         */
        @Override
        public boolean isDownloadable() {
            return mDownloadable;
        }

        /**
         * Validates the model and throws exceptions on invalid format
         */
        public void validate() throws RuntimeException {
            // A null path means visitNode never reached this node. The path is checked first so
            // the message can still show the name.
            if (getPath() == null) {
                throw new RuntimeException("A model node doens't have the path, name=" + getName());
            }
            if (getName() == null) {
                throw new RuntimeException("A model node doens't have the name, path=" + getPath());
            }
            if (getType() == null) {
                throw new RuntimeException("A model node doens't have the type, path=" + getPath());
            }
        }

        @Override
        public String toString() {
            return "[" + mType + " " + getPath() + "]";
        }

        /**
         * Only an object can be stored plain; ModelObject says when.
         */
        @Override
        public boolean canBePlain() {
            return false;
        }
    }

    /**
     * An object is basically a class that can contain other objects, links to other objects and primitive values called "properties"
     */
    public static class ModelObject extends ModelNode implements IModel.IModelObject {
        @SerializedName("objects")
        private LinkedList<ModelObject> mObjects = new LinkedList<ModelObject>();
        @SerializedName("properties")
        private LinkedList<ModelProperty> mProperties = new LinkedList<ModelProperty>();
        @SerializedName("links")
        private LinkedList<ModelLink> mLinks = new LinkedList<ModelLink>();
        @SerializedName("cascade_delete")
        private boolean mCascadeDelete = true;

        public ModelObject() {
            super(IModel.IModelNode.Type.OBJECT);
        }

        /**
         * The primary key is a property which values is unique between all objects of the same type. Basically this is a database key. Returns null if a primary key isn't set for this object.
         */
        @Override
        public IModelProperty getPrimaryKey() {
            // If several properties are marked primary, the first in list order is returned.
            for (ModelProperty prop : getProperties()) {
                if (prop.isPrimary()) {
                    return prop;
                }
            }
            return null;
        }

        /**
         * Returns all objects directly nested to this object.
         */
        @Override
        public List<ModelObject> getObjects() {
            return mObjects;
        }

        /**
         * Returns all properties of this object
         */
        @Override
        public List<ModelProperty> getProperties() {
            return mProperties;
        }

        /**
         * Returns links to other objects available for this object
         */
        @Override
        public List<ModelLink> getLinks() {
            return mLinks;
        }

        @Override
        public void validate() throws RuntimeException {
            super.validate();
            for (ModelObject obj : mObjects) {
                obj.validate();
            }
            for (ModelLink link : mLinks) {
                link.validate();
            }
            for (ModelProperty prop : mProperties) {
                prop.validate();
            }

        }

        /**
         * Finds a children object, link or property with the given name. Do NOT use recursive search, do one search of the direct children only. Returns null if not found.
         */
        @Override
        public ModelNode findChild(String name) {
            // Objects are searched before properties, and properties before links, so on a name
            // clash across kinds the object is returned. The path map breaks such clashes the
            // other way.
            for (ModelObject child : mObjects) {
                if (child.getName().equalsIgnoreCase(name)) {
                    return child;
                }
            }
            for (ModelProperty child : mProperties) {
                if (child.getName().equalsIgnoreCase(name)) {
                    return child;
                }
            }
            for (ModelLink child : mLinks) {
                if (child.getName().equalsIgnoreCase(name)) {
                    return child;
                }
            }
            return null;
        }

        /**
         * Visits in pre-order: this object, then objects, links and properties, then visitComplete
         * after all children.
         */
        @Override
        public void visit(IModelVisitor visitor) {
            visitor.visitObject(this);
            for (ModelObject obj : mObjects) {
                obj.visit(visitor);
            }
            for (ModelLink link : mLinks) {
                link.visit(visitor);
            }
            for (ModelProperty prop : mProperties) {
                prop.visit(visitor);
            }
            visitor.visitComplete(this);
        }

        @Override
        public boolean useParentCascadeDelete() {
            return mCascadeDelete;
        }

        @Override
        public boolean canBePlain() {
            // Only an array object with no nested objects or links can be plain; properties are
            // allowed.
            return isArray() && getLinks().isEmpty() && getObjects().isEmpty();
        }
    }

    /**
     * A rel is a virtual table that combines two objects or tables together.
     */
    public static class ModelRel extends ModelNode implements IModel.IModelRel {
        @SerializedName("$ref1")
        private String mRef1;
        @SerializedName("$ref2")
        private String mRef2;
        @SerializedName("properties")
        private LinkedList<ModelProperty> mProperties = new LinkedList<ModelProperty>();

        public ModelRel() {
            super(IModel.IModelNode.Type.REL);
        }

        /**
         * The name of the first object this rel links
         */
        @Override
        public String getRef1() {
            return mRef1;
        }

        /**
         * The name of the second object this rel links.
         */
        @Override
        public String getRef2() {
            return mRef2;
        }

        /**
         * An alias to getRef1(), getRef2() for an arbitrary parameter
         */
        @Override
        public String getRef(String ref) {
            // The match ignores case. Any other value throws IllegalArgumentException, and a null
            // argument throws NullPointerException.
            if (ref.equalsIgnoreCase("$ref1")) {
                return getRef1();
            } else if (ref.equalsIgnoreCase("$ref2")) {
                return getRef2();
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Returns all properties (i.e. the values associated to the link between two objects).
         */
        public List<ModelProperty> getProperties() {
            return mProperties;
        }

        @Override
        public ModelNode findChild(String name) {
            for (ModelProperty child : mProperties) {
                if (child.getName().equalsIgnoreCase(name)) {
                    return child;
                }
            }
            return null;
        }

        @Override
        public void validate() throws RuntimeException {
            super.validate();
            if (getRef1() == null) {
                throw new RuntimeException("A model rel doens't have the ref1, path=" + getPath());
            }
            if (getRef2() == null) {
                throw new RuntimeException("A model rel doens't have the ref2, path=" + getPath());
            }
            for (ModelProperty prop : mProperties) {
                prop.validate();
            }
        }

        @Override
        public void visit(IModelVisitor visitor) {
            // Unlike ModelObject.visit, this sends no visitComplete call.
            visitor.visitRel(this);
            for (ModelProperty prop : mProperties) {
                prop.visit(visitor);
            }
        }

    }

    /**
     * A property is some value such as an integer, string or date.
     */
    public static class ModelProperty extends ModelNode implements IModel.IModelProperty {
        @SerializedName("type")
        private IModel.IModelProperty.Type mType;
        @SerializedName("enum")
        private String[] mEnum;
        @SerializedName("primary")
        private boolean mPrimary;
        @SerializedName("column")
        private boolean mColumn;

        public ModelProperty() {
            super(IModel.IModelNode.Type.PROPERTY);
        }

        /**
         * The property type. A property with an enumeration but no explicit type is an enum.
         */
        @Override
        public IModel.IModelProperty.Type getPropertyType() {
            // A missing type with an enumeration is stored as ENUM on first call, so later calls
            // and validate() see the cached value.
            if (mType == null && mEnum != null) {
                mType = IModel.IModelProperty.Type.ENUM;
            }
            return mType;
        }

        /**
         * Returns true if this property is the primary key of this object
         */
        @Override
        public boolean isPrimary() {
            return mPrimary;
        }

        /**
         * Returns true if this property is just a column
         */
        @Override
        public boolean isColumn() {
            return mColumn;
        }

        @Override
        public void validate() throws RuntimeException {
            super.validate();
            // This also sets ENUM for enum-only properties as a side effect, so every validated
            // property has a non-null type.
            if (getPropertyType() == null) {
                throw new RuntimeException("A model property has neither type nor enumeration, path=" + getPath());
            }
        }

        @Override
        public void visit(IModelVisitor visitor) {
            visitor.visitProperty(this);
        }

        @Override
        public ModelNode findChild(String name) {
            return null;
        }

    }

    /**
     * A link is a virtual field inside one object that leads to another object.
     */
    public static class ModelLink extends ModelNode implements IModel.IModelLink {
        @SerializedName("$ref")
        private String mRef;
        @SerializedName("source")
        private String mSource;
        @SerializedName("target")
        private String mTarget;

        public ModelLink() {
            super(IModel.IModelNode.Type.LINK);
        }

        /**
         * Returns the reference to another object that this link points to
         */
        @Override
        public String getRef() {
            return mRef;
        }

        /**
         * Returns the source field
         */
        @Override
        public String getSourceField() {
            return mSource;
        }

        /**
         * Returns the target field
         */
        @Override
        public String getTargetField() {
            return mTarget;
        }

        @Override
        public void validate() throws RuntimeException {
            super.validate();
            if (getRef() == null) {
                throw new RuntimeException("A model link doens't have the reference, path=" + getPath());
            }
            if (getSourceField() == null) {
                throw new RuntimeException("A model link doens't have the source, path=" + getPath());
            }
            if (getTargetField() == null) {
                throw new RuntimeException("A model link doens't have the target, path=" + getPath());
            }
        }

        @Override
        public void visit(IModelVisitor visitor) {
            visitor.visitLink(this);
        }

        @Override
        public ModelNode findChild(String name) {
            return null;
        }
    }

}
