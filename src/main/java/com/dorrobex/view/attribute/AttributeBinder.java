/*
 * Applies a map of attributes to an Android view. Reserved keys are handled here, and whatever
 * remains goes through a fixed chain of specialised handlers. If parent is present, apply does
 * only the detach-and-reattach step. Otherwise each key goes through applyAttribute, which
 * consumes it, records it on the view, or returns a value to keep. Maps returned by style, id,
 * class and tagName (whose stylesheet rules are applied by calling apply again) are merged into
 * one leftover map. The leftover then passes through each registered handler in order, each
 * handler's result becoming the next one's input. Matched style rules also supply per-state item
 * attributes, which are set through StateRegistry and StateStyles.
 */
package com.dorrobex.view.attribute;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dorrobex.engine.AttrMap;
import com.dorrobex.engine.PageContext;
import com.dorrobex.engine.css.StyleRule;
import com.dorrobex.engine.css.StyleSheet;
import com.dorrobex.engine.css.StyleText;
import com.dorrobex.engine.css.state.StateRegistry;
import com.dorrobex.engine.css.state.StateStyles;
import com.dorrobex.engine.util.ViewWalker;
import com.dorrobex.engine.view.TargetIdentity;
import com.dorrobex.engine.view.ViewData;
import com.dorrobex.engine.view.widget.base.ChildContainer;
import com.dorrobex.engine.view.widget.base.DetachedView;
import com.dorrobex.engine.view.widget.base.ElementHost;
import com.dorrobex.engine.view.widget.base.RemovableView;
import com.dorrobex.engine.view.widget.base.TextElement;
import com.deepe.common.convert.TypeConverter;
import com.deepe.common.text.Texts;
import com.caldato.jpushvip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AttributeBinder extends AttributeHandler {

    /**
     * Order matters: the result of each handler is the input of the next, as filled in by
     * registerHandlers.
     */
    private List<AttributeHandler> handlers;
    private StyleSheet styleSheet;

    public AttributeBinder(PageContext context) {
        super(context);
        this.styleSheet = context.getStyleSheet();
        this.registerHandlers();
    }

    /**
     * 按保留字处理单个属性
     * @return 需要继续交给后续处理器的值，没有则为 null
     */
    private Object applyAttribute(View view, String name, AttrMap attrs) {
        // parent, enabled, disabled, hidden and tapmode are fully consumed here. style, name, id,
        // class and tagName may return values that join the leftover map.
        switch (name) {
            case "parent":
                applyParent(view, attrs);
                return null;

            case "enabled":
                applyEnabled(view, attrs);
                return null;

            case "disabled":
                applyDisabled(view, attrs);
                return null;

            case "hidden":
                applyHidden(view, attrs);
                return null;

            case "style":
                return applyStyle(view, attrs);

            case "name":
                // The name is both stored in ViewData and returned, so it also reaches the handler
                // chain.
                return applyName(view, attrs);

            case "id":
                return applyId(view, attrs);

            case "class":
                return applyClassName(view, attrs);

            case "tapmode":
                applyTapMode(view, attrs);
                return null;

            case "tagName":
                return applyTagName(view, attrs);

            default:
                break;
        }

        // A data- key is stored under the name without its five-character prefix; for example,
        // "data-index" is stored as "index". A scope key records only its name, not its value.
        if (name.startsWith("data-")) {
            setDataAttr(view, name, attrs);
        } else if (name.startsWith("scope")) {
            setScopeAttr(view, name, attrs);
        } else {
            // Any other key is kept as a leftover. If its value is a nested map, the whole attrs
            // map is returned instead, which apply then merges; for "text", the value becomes the
            // string "[object]".
            Object value = attrs.opt(name);
            if (value instanceof AttrMap) {
                if ("text".equals(name)) {
                    value = "[object]";
                } else {
                    value = attrs;
                }
            }
            return value;
        }

        return null;
    }

    /**
     * 从父节点移除
     *
     * @param view
     */
    private void detachView(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent != null) {
            // A ChildContainer parent is removed through its own removeChild. A view with no
            // parent that is a RemovableView removes itself.
            if (parent instanceof ChildContainer) {
                ((ChildContainer) parent).removeChild(view);
            } else if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }

        } else {
            if (view instanceof RemovableView) {
                ((RemovableView) view).removeSelf();
            }
        }
    }

    private void setItemValue(View view, int itemIndex, AttrMap itemValue) {
        if (itemValue != null) {
            StateStyles.applyItem(view, itemIndex, itemValue);
        }
    }

    private void applyRule(View view, StyleRule rule) {
        if (rule == null) {
            return;
        }
        // Visits every state item index that StateRegistry knows. Items for which the rule has no
        // attributes are skipped in setItemValue.
        StateRegistry.forEachItem(new StateRegistry.ItemVisitor(){
            @Override
            public void visit(int itemIndex) {
                AttrMap itemValue = rule.getItemAttrs(itemIndex);
                setItemValue(view, itemIndex, itemValue);
            }
        });
    }

    private void addToParent(View view, String parent, int index, AttrMap attrs) {
        // The parent is looked up by id, and a missing parent throws instead of leaving the view
        // detached silently.
        ViewGroup viewGroup = pageContext.getViewRegistry().findById(parent, ViewGroup.class);
        if (viewGroup == null) {
            throw new RuntimeException("Can not find view parent with id " + parent + " for view " + view);
        }
        int childCount;
        // A ChildContainer reports its own child total, which is used instead of the ViewGroup
        // count.
        if (viewGroup instanceof ChildContainer) {
            childCount = ((ChildContainer) viewGroup).getChildTotal();
        } else {
            childCount = viewGroup.getChildCount();
        }

        // The index is used only when it falls in 0..childCount-1; otherwise the view is appended.
        // For example, with 3 children, index 1 inserts at position 1, while -1 or 5 appends.
        if (index >= 0 && index < childCount) {
            viewGroup.addView(view, index);
        } else {
            viewGroup.addView(view);
        }
    }

    private void setEnabledState(View view, boolean enabled) {
        // The filter is switched on when the view is disabled. The enabled flag itself is then set
        // on the view and on every descendant.
        setStateFilter(view, !enabled, -android.R.attr.state_enabled);
        ViewWalker.walk(view, new ViewWalker.Visitor<View>(View.class){
            @Override
            public void visit(View v) {
                v.setEnabled(enabled);
            }
        });
    }

    private void setStateFilter(View view, boolean filter, final int state) {
        StateStyles.setStateFilter(pageContext, view, filter, state);
    }

    //____________________________________________________________________________________________
    //                              保留字处理
    // $remove    parent 取值，表示移除
    // elements   array
    // enabled    boolean
    // disabled   boolean
    // hidden     boolean
    // index      number
    // parent     string
    // tagName    string
    // style      object
    // name       string
    // id         string
    // data-*     custom
    // class      string
    private void applyParent(View view, AttrMap attrs) {
        // The view is always detached first, so setting parent moves it rather than adding it
        // twice.
        detachView(view);
        if (view instanceof DetachedView) {
            // 只移除，不重新挂载
        } else {
            String  parent = attrs.optString("parent");
            // An empty parent or "$remove" detaches the view without re-attaching it.
            if (Texts.isEmpty(parent) || "$remove".equals(parent)) {
                // 移除ViewTag获移到外层不需要添加到DOM树
            } else {
                // Without an index, -1 is used, so the view is appended.
                addToParent(view, parent, attrs.optInt("index", -1), attrs);
                AttrMap elements = attrs.optMap("elements");
                ViewData.setElements(view, elements);
                if (view instanceof ElementHost) {
                    ((ElementHost) view).setElements(elements);
                }
            }
        }
    }

    private void setDataAttr(View view, String name, AttrMap attrs) {
        ViewData.setData(view, name.substring(5), attrs.opt(name));
    }

    private Object applyTagName(View view, AttrMap attrs) {
        String tagName = attrs.optString("tagName");
        // Apply tag style
        String targetId = ViewData.getTargetId(view);
        // The tag rule is matched under the view's target id. Its view attributes are applied
        // recursively, their leftovers are returned, and the state items are set afterwards.
        StyleRule rule = styleSheet.matchTag(targetId, tagName);
        AttrMap ruleAttrs = null;
        if (rule != null) {
            ruleAttrs = rule.getViewAttrs();
        }
        AttrMap targetAttrs = null;
        if (ruleAttrs != null) {
            targetAttrs = apply(view, ruleAttrs);
        }

        applyRule(view, rule);

        return targetAttrs;
    }

    private void setScopeAttr(View view, String name, AttrMap attrs) {
        ViewData.setScope(view, name);
    }

    private Object applyClassName(View view, AttrMap attrs) {
        String cssClassName = attrs.optString("class");
        if (TextUtils.isEmpty(cssClassName)) {
            return null;
        }
        // The last applied class string is kept as a view tag. An identical class string is
        // skipped, so rules are re-applied only when it changes. An empty class returns before
        // this point and leaves the stored tag unchanged.
        Object oldClassName = view.getTag(R.color.notification_material_background_media_default_color);
        if (cssClassName.equals(oldClassName)) {
            return null;
        }
        view.setTag(R.color.notification_material_background_media_default_color, cssClassName);

        String[] cssClassNameArray = StyleText.splitClassNames(cssClassName);
        // Apply class style
        String targetId = ViewData.getTargetId(view);
        // All names in the split class string are matched together, producing at most one rule.
        StyleRule rule = styleSheet.matchClass(targetId, cssClassNameArray);

        AttrMap textAttrs = null;
        // Text attributes of the rule are applied only to TextElement views.
        if (view instanceof TextElement) {
            AttrMap textStyleAttrs = null;
            if (rule != null) {
                textStyleAttrs = rule.getTextAttrs();
            }
            if (textStyleAttrs != null) {
                textAttrs = apply(view, textStyleAttrs);
            }
        }

        AttrMap viewStyleAttrs = null;
        if (rule != null) {
            viewStyleAttrs = rule.getViewAttrs();
        }
        AttrMap targetAttrs = null;
        if (viewStyleAttrs != null) {
            targetAttrs = apply(view, viewStyleAttrs);
            // When both text and view leftovers exist, the view leftovers are merged into the text
            // map, and that map is returned.
            if (textAttrs != null && targetAttrs != null) {
                textAttrs.merge(targetAttrs);
                targetAttrs = textAttrs;
            } else if (targetAttrs == null) {
                // Fully consumed view attributes leave the text-attribute leftovers.
                targetAttrs = textAttrs;
            }
        } else {
            targetAttrs = textAttrs;
        }

        applyRule(view, rule);

        return targetAttrs;
    }

    private void registerHandlers() {
        handlers = new ArrayList<AttributeHandler>();
        handlers.add(new LayoutAttributeHandler(pageContext));
        handlers.add(new BoxAttributeHandler(pageContext));
        handlers.add(new BackgroundAttributeHandler(pageContext));
        handlers.add(new TextAttributeHandler(pageContext));
        handlers.add(new BorderAttributeHandler(pageContext));
        handlers.add(new ImageAttributeHandler(pageContext));
        handlers.add(new EventAttributeHandler(pageContext));
        handlers.add(new AnimationAttributeHandler(pageContext));
    }

    private Object applyId(View view, AttrMap attrs) {
        String idName = attrs.optString("id");
        // Apply id style
        TargetIdentity targetId = ViewData.getTargetIdentity(view);
        // The id is set on the identity before its path is read, so the path used for matching
        // reflects the new id.
        targetId.setId(idName);
        String targetIdStr = targetId.getPath();
        StyleRule styleRule = styleSheet.matchId(targetIdStr, idName);
        AttrMap ruleAttrs = null;
        if (styleRule != null) {
            ruleAttrs = styleRule.getViewAttrs();
        }
        AttrMap targetAttrs = null;
        if (ruleAttrs != null) {
            targetAttrs = apply(view, ruleAttrs);
        }

        applyRule(view, styleRule);

        return targetAttrs;
    }

    private Object applyStyle(View view, AttrMap attrs) {
        Object styleObj = attrs.opt("style");
        if (styleObj == null) {
            return null;
        }
        AttrMap style = null;
        // A map is used as it is, and a string is parsed into a map; any other type is ignored.
        // The host is set on the map before it is applied recursively.
        if (styleObj instanceof AttrMap) {
            style = (AttrMap) styleObj;
        } else if (styleObj instanceof String) {
            style = StyleSheet.parse(styleObj.toString());
        }
        if (style != null) {
            style.setHost(this.getHost());
            return apply(view, style);
        }
        return null;
    }

    private Object applyName(View view, AttrMap attrs) {
        String name = attrs.optString("name");
        if (name != null) {
            ViewData.setName(view, name);
        }
        return name;
    }

    private void applyEnabled(View view, AttrMap attrs) {
        Boolean setEnable = attrs.optBoolean("enabled");
        // A null value (no usable boolean) leaves the enabled state unchanged.
        if (setEnable != null) {
            setEnabledState(view, setEnable.booleanValue());
        }
    }

    private void applyDisabled(View view, AttrMap attrs) {
        Object setDisabled = attrs.opt("disabled");
        // Converted with TypeConverter, so disabled accepts values besides booleans; the result is
        // inverted to become the enabled state.
        Boolean setDisabledBool = TypeConverter.toBoolean(setDisabled);
        if (setDisabledBool != null) {
            setEnabledState(view, !setDisabledBool.booleanValue());
        }
    }

    private void applyHidden(View view, AttrMap attrs) {
        Boolean setHidden = attrs.optBoolean("hidden");
        if (setHidden != null) {
            // The hidden flag is recorded in the view state as 1 or 0, in step with GONE or
            // VISIBLE.
            if (setHidden) {
                getViewState(view).setHiddenFlag(1);
                view.setVisibility(View.GONE);
            } else {
                getViewState(view).setHiddenFlag(0);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private void applyTapMode(View view, AttrMap attrs) {
    }

    @Override
    public final AttrMap apply(View view, AttrMap attrs) {
        // A blank map yields null, which callers treat as nothing left over.
        if (attrs.isBlank()) {
            return null;
        }
        // When parent is present, every other key in the same map is left unapplied.
        if (attrs.has("parent")) {
            applyAttribute(view, "parent", attrs);
            return null;
        }
        Set<String> keys = attrs.keySet();
        AttrMap result = attrs.createEmpty();
        for (String key : keys) {
            Object ret = applyAttribute(view, key, attrs);
            if (ret != null) {
                if (ret instanceof AttrMap) {
                    result.merge((AttrMap) ret);
                } else {
                    result.set(key, ret);
                }
            }
        }
        if (result.isBlank()) {
            return null;
        }
        // A handler that returns null causes every later handler to be skipped, and null is
        // returned. A blank result returns null at once.
        for (AttributeHandler handler : handlers) {
            if (result == null || result.isBlank()) {
                continue;
            }
            result = handler.apply(view, result);
            if (result != null && result.isBlank()) {
                return null;
            }
        }
        return result;
    }

}
