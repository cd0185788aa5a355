/*
 * Goal event of category 9360, built with chained setters and sent as a single "goal" object.
 * getEventData puts category directly and passes action, label, value and custom attributes
 * through maybePut. Semantic attributes are added only when getSemanticAttributes returns
 * non-null, which a subclass can arrange by overriding it.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.Param;

public class GoalEvent extends Event {
    private static final int EVENT_CATEGORY = 9360;
    private String category;
    private String action;
    private String label;
    private Integer value;
    /**
     * Created up front so setCustomAttribute can add to it without a null check.
     */
    private Param customAttributes = new Param();

    public GoalEvent(String category) {
        this(category, null);
    }

    /**
     * Unlike the setters, the constructor stores category and action even when they are null.
     */
    public GoalEvent(String category, String action) {
        super();
        this.category = category;
        this.action = action;
    }

    @Override
    public Param getEventData() {
        Param goal = new Param()
                .put("category", category)
                .maybePut("action", action)
                .maybePut("label", label)
                .maybePut("value", value)
                .maybePut("customAttributes", customAttributes);

        Param semanticAttributes = getSemanticAttributes();
        if(semanticAttributes!=null) {
            goal.put("semanticAttributes", semanticAttributes);
        }

        // The fields end up nested one level down, under the "goal" key of the returned Param.
        return new Param().put("goal", goal);
    }

    /**
     * Each setter ignores null, so a null argument keeps the earlier value; each returns this for
     * chaining.
     */
    public GoalEvent setLabel(String label) {
        if (label != null)
            this.label = label;
        return this;
    }

    public GoalEvent setCategory(String category) {
        if (category != null)
            this.category = category;
        return this;
    }

    public GoalEvent setAction(String action) {
        if (action != null)
            this.action = action;
        return this;
    }

    public GoalEvent setValue(Integer value) {
        if (value != null)
            this.value = value;
        return this;
    }

    /**
     * Values that ObjectUtils.isEmpty reports as empty are skipped before they reach the Param.
     */
    public GoalEvent setCustomAttribute(String name, Object value) {
        if (!ObjectUtils.isEmpty(value))
            customAttributes.maybePut(name, value);

        return this;
    }

    public String getGoalCategory(){
        return category;
    }

    public int getValue(){
        return value;
    }

    /**
     * Returns null here, which makes getEventData omit the semanticAttributes key.
     */
    protected Param getSemanticAttributes(){
        return null;
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
