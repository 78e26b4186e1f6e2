/*
 * Holds one user action on a UI element as a flat record of event name, node id, screen bounds and
 * texts, and serializes it to JSON with Gson. Each constructor fills the same fields from a
 * different source. One takes an accessibility event and falls back to hidden event methods when
 * there is no source node. Another takes a node and treats it as a click. equals compares actions
 * by event, node and bounds only.
 */
package com.melnevan.niapp.util;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.Gson;

public class Edge{
    public String event;
    public String text;
    public String inner_text;
    public String set_text;
    public String content_desc;
    public String layout_type;
    public long node_id;
    public int lx;
    public int rx;
    public int ry;
    public int ly;
    /**
     * Every string starts empty and every bound at zero. The other constructors instead leave any
     * field they do not set as null.
     */
    public Edge(){
        inner_text = "";
        set_text = "";
        event = "";
        content_desc = "";
        text = "";
        layout_type = "";
        ry=0;
        ly=0;
        rx=0;
        lx=0;
    }

    //Build the Edge object from AccessibilityEvent
    public Edge(AccessibilityEvent event){
        // Without a source node, the fields come from event methods found by reflection. If a
        // lookup fails, the error is logged and the fields not yet set keep their Java defaults:
        // null strings and zero numbers.
        AccessibilityNodeInfo nodeInfo=event.getSource();
        if(nodeInfo==null) {
            try {
                node_id = (long) event.getClass().getMethod("getSourceNodeId").invoke(event);
                Rect outBounds = new Rect();
                event.getClass().getMethod("getBoundsInScreen",Rect.class).invoke(event,outBounds);
                lx=outBounds.left;
                rx=outBounds.right;
                ly=outBounds.top;
                ry=outBounds.bottom;
                text="";
                inner_text = "";

                // Event text items are joined with a bar and the trailing bar is dropped, so OK
                // and Cancel give OK|Cancel. In this branch text carries the event text and
                // inner_text stays empty.
                if(event.getText()!=null){
                    for(CharSequence t: event.getText())
                        text += t.toString()+"|";
                    if(text.length()>0) text =text.substring(0,text.length()-1);
                }
                if(event.getContentDescription()!=null){
                    content_desc = event.getContentDescription().toString();
                }

                if(event.getClassName()!=null){
                    layout_type = event.getClassName().toString();
                }
            }catch (Exception e){
                Log.e("Edge","Need contact to get the right android framework");
                e.printStackTrace();
            }
        }
        else
        {
            node_id=NodeUtils.getNodeId(nodeInfo);
            Rect outBounds = new Rect();
            nodeInfo.getBoundsInScreen(outBounds);
            lx=outBounds.left;
            rx=outBounds.right;
            ly=outBounds.top;
            ry=outBounds.bottom;
            text="";
            if(nodeInfo.getText()!=null){
                text=nodeInfo.getText().toString();
            }


            inner_text = "";
            // Event text fills inner_text only when the node has no text, joined with bars in the
            // same way.
            if(text.length() == 0 && event.getText() != null){
                for(CharSequence t: event.getText())
                    inner_text += t.toString()+"|";
                if(inner_text.length()>0) inner_text = inner_text.substring(0,inner_text.length()-1);
            }
            if(nodeInfo.getContentDescription()!=null){
                content_desc = nodeInfo.getContentDescription().toString();
            }

            if(nodeInfo.getClassName()!=null){
                layout_type = nodeInfo.getClassName().toString();
            }

        }

        set_text = "";
        // Maps the event type to a name. Any type not listed leaves event null, since this
        // constructor does not apply the empty-string defaults.
        if(event.getEventType()==AccessibilityEvent.TYPE_VIEW_CLICKED){
            this.event="click";
        }
        else if(event.getEventType()==AccessibilityEvent.TYPE_VIEW_SCROLLED){
            this.event="scroll";
        }
        else if(event.getEventType()==AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED){
            this.event="set_text";
            // For a text change, the node text or joined event text moves into set_text.
            set_text = text;
            text = null; //Blank the text because set_text == text for this situation
        }
        else if(event.getEventType()==AccessibilityEvent.TYPE_VIEW_LONG_CLICKED){
            this.event="long_clicked";
        }
        // Custom event types for swipe and touch
        else if(event.getEventType()==134217729){
            this.event="swipe";
        }
        else if(event.getEventType()==134217730){
            this.event="touch";
        }
    }
    /**
     * Treats the node as clicked. text, content_desc and layout_type stay null when the node lacks
     * them, and inner_text comes from NodeUtils.
     */
    public Edge(AccessibilityNodeInfo node){
        event = "click";
        this.set_text = "";
        this.node_id = NodeUtils.getNodeId(node);
        Rect outBounds = new Rect();
        node.getBoundsInScreen(outBounds);
        this.lx = outBounds.left;
        this.rx = outBounds.right;
        this.ly = outBounds.top;
        this.ry = outBounds.bottom;

        if(node.getText() != null)
            this.text = node.getText().toString();
        if(node.getContentDescription() != null)
            this.content_desc = node.getContentDescription().toString();
        if(node.getClassName() != null)
            this.layout_type = node.getClassName().toString();

        this.inner_text = NodeUtils.getInnerText(node);
    }

    //Dump the objects as string
    public String toString(){
        // Gson writes every public field under its Java name and, with default settings, leaves
        // out null fields.
        return new Gson().toJson(this);
    }
    /**
     * This takes an Edge, so it is used only where the static type is Edge, not by collections.
     * Text is not compared, only event, node id and bounds. A null event equals only a null event.
     */
    public boolean equals(Edge obj){
        if(!TextUtils.equals(event, obj.event)) return false;
        return node_id==obj.node_id && lx==obj.lx && rx==obj.rx && ly==obj.ly && ry==obj.ry;
    }
}
