/*
 * Describes a data model as a tree of nodes, each an object, property, link or rel, that can be
 * walked with a visitor or looked up by name or path. Besides the tree, a model supplies its
 * scheme, its versions, the server API, the JSON object URI provider and conversion of data into
 * other types. It also decides which list items match a text filter.
 */
package org.tellevik.core2;

import java.util.List;
import java.util.Set;

import org.tellevik.core2.base.AModel;

public interface IModel {
    public static interface IModelVisitor {
        public void visitObject(IModelObject object);
        public void visitProperty(IModelProperty property);
        public void visitLink(IModelLink link);
        public void visitRel(IModelRel rel);
        public void visitComplete(IModelObject object);
    }

    public static interface IModelNode {
        public static enum Type {
            OBJECT,
            PROPERTY,
            LINK,
            REL
        }

        public String getName();
        public String getPath();
        public boolean isDownloadable();
        public void visit(IModelVisitor visitor);
        public IModelNode findChild(final String name);
        public boolean isObject();
        public boolean isProperty();
        public boolean isLink();
        public boolean isRel();
        public boolean canBePlain();
    }

    public static interface IModelRel extends IModelNode {
        public String getRef1();
        public String getRef2();
        public String getRef(final String columnName);
    }

    public static interface IModelLink extends IModelNode {
        public String getRef();
        public String getSourceField();
        public String getTargetField();
    }

    public static interface IModelProperty extends IModelNode {
        public static enum Type {
            STRING,
            INTEGER,
            BOOLEAN,
            STRING_ARRAY,
            DOUBLE,
            ENUM,
            BINARY
        }

        public Type getPropertyType();
        public boolean isPrimary();
        public boolean isColumn();
    }

    public static interface IModelObject extends IModelNode {
        public boolean useParentCascadeDelete();
        public IModelProperty getPrimaryKey();
        /**
         * These return the concrete AModel node classes rather than the interfaces above.
         */
        public List<AModel.ModelProperty> getProperties();
        public List<AModel.ModelObject> getObjects();
        public List<AModel.ModelLink> getLinks();
    }

    public String getScheme();

    int getVersion();

    public String getApiVersion();

    /**
     * DataRootFilter calls this once for each index of the unfiltered root, with a non-empty
     * constraint; returning true keeps that index in the filtered view.
     */
    boolean filter(IDataRoot root, CharSequence constraint, int index);

    <From, To> To convertData(From data, Class<To> toType) throws RuntimeException;
    <From, To> List<To> convertDataList(From data, Class<To> toType) throws RuntimeException;

    IModelObject findObject(final String name);
    IModelRel findRel(final String name);
    IModelNode findNodeByPath(final String path);
    Set<String> getAllPaths(boolean readonly);
    IServerAPI getApi();
    IJsonObjectUriProvider getJsonObjectUriProvider();
}
