/*
 * Wraps one org.w3c.dom Node and gives read access to its tag, attributes, text and children. Each
 * child comes back as a new XmlNode, so callers walk a parsed document one level at a time. Every
 * method only reads the wrapped node.
 */
package oracle.cloud.mobile.sync.internal.concrete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node in the xml document
 *  
 *
 */
public class XmlNode {
    
    private Node node;
    
    public XmlNode(Node node){
        this.node = node;
    };        

    public String getTag(){
        return this.node.getNodeName();
    }
    
    /**
     * Returns null when no attribute has this name; DOM gives an attribute map only for element
     * nodes.
     */
    public String getAttributeValue(String name){
        String value = null;
        Node item = this.node.getAttributes().getNamedItem(name);
        if(item != null){
            value = item.getTextContent();
        }
        return value;
    }
    
    public String getText(){
        return this.node.getTextContent();
    }
    
    /**
     * Only element children with non-empty text enter the map, keyed by tag. The value is all
     * descendant text, and a repeated tag keeps its last value: <a>1</a><a>2</a> maps a to 2.
     */
    public Map getMap(){
        NodeList list = this.node.getChildNodes();
        Map map = new HashMap();
        for(int i=0;i<list.getLength();i++){
            Node cNode = list.item(i);
            String text = cNode.getTextContent();
            if( (text != null) && (text.length() > 0) && (cNode.getNodeType() == Node.ELEMENT_NODE) ) {
                map.put(cNode.getNodeName(), cNode.getTextContent());
            }
        }
        return map;
    }
    
    public List getChildren(){
        NodeList list = this.node.getChildNodes();     
        List newList = new ArrayList();
        for(int i=0;i<list.getLength();i++){
            Node cNode = list.item(i);     
            if(cNode.getNodeType() == Node.ELEMENT_NODE)
                newList.add(new XmlNode(cNode));
        }     
        return newList;
    }
    
    /**
     * Tag names are matched ignoring case and the first match is returned, or null if none.
     * Non-element nodes are not filtered out here, but DOM names them with a leading '#'.
     */
    public XmlNode getChild(String tagName){
        NodeList list = this.node.getChildNodes();     
        XmlNode rNode = null;
        for(int i=0;i<list.getLength();i++){
            Node cNode = list.item(i);   
            String tag = cNode.getNodeName();
            if(tag.equalsIgnoreCase(tagName)){
                rNode = new XmlNode(cNode);
                break;
            }
        }     
        return rNode;
    }
    
    /**
     * Uses the same case-insensitive match as getChild but collects every match; an empty list
     * means none.
     */
    public List getChildren(String tagName){
        NodeList list = this.node.getChildNodes();     
        List newList = new ArrayList();
        for(int i=0;i<list.getLength();i++){
            Node cNode = list.item(i);   
            String tag = cNode.getNodeName();
            if(tag.equalsIgnoreCase(tagName)){
                newList.add(new XmlNode(cNode));
            }
        }     
        return  newList;    
    }  

}
