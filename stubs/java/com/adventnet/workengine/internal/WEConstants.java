/*
 * Stand-in for the vendor workflow engine's internal constants: the names of the engine's own
 * tables and columns, the operator codes stored in the expression tables, the variable type
 * names of Template_Data, and the names of the built-in workflow and scheduler task.
 *
 * Tables that the project's code also reads (Templates, Task_Templates, Workflow_Statements,
 * Rules, Rules_To_Statements, Expressions and the expression tables, Email_To_Address,
 * Template_Data, ...) are addressed by column position, as the project's code does; the tables
 * only the engine uses are addressed by column name.
 */
package com.adventnet.workengine.internal;

public final class WEConstants
{
    private WEConstants() { }

    // ---------------------------------------------------------------- tables shared with the project

    public static final String WORKFLOW_UNIT = "Workflow_Unit";
    public static final String TEMPLATES = "Templates";
    public static final String WORKFLOW_TEMPLATES = "Workflow_Templates";
    public static final String TASK_TEMPLATES = "Task_Templates";
    public static final String TEMPLATE_DATA = "Template_Data";
    public static final String TEMPLATE_VARIABLES = "Template_Variables";
    public static final String STATEMENTS = "Statements";
    public static final String WORKFLOW_STATEMENTS = "Workflow_Statements";
    public static final String RULES = "Rules";
    public static final String RULES_TO_STATEMENTS = "Rules_To_Statements";
    public static final String EXPRESSIONS = "Expressions";
    public static final String BOOL_COMPOSED_EXPR = "Bool_Composed_Expr";
    public static final String BOOL_NUM_COMP_CONST = "Bool_Num_Comp_Const";
    public static final String BOOL_NUM_COMP_DECIMAL = "Bool_Num_Comp_Decimal";
    public static final String INT_CONST_OPR_EXPR = "Int_Const_Opr_Expr";
    public static final String STR_CONST_OPR_EXPR = "Str_Const_Opr_Expr";
    public static final String EMAIL_TO_ADDRESS = "Email_To_Address";
    public static final String SCHEDULE = "Schedule";
    public static final String TASKENGINE_TASK = "TaskEngine_Task";
    public static final String MAIL_SERVER = "Mail_Server";
    public static final String AC_CLIENT_PROPS = "ACClientProps";

    // the input rows of a mail sent through the "EMailTask" workflow (never stored)
    public static final String EMAIL_TASK_INPUT = "Email_Task_Input";
    public static final String TO_ADDRESS = "To_Address";
    public static final String CC_ADDRESS = "CC_Address";
    public static final String ATTACHMENT_INPUT = "Attachment_Input";

    // ---------------------------------------------------------------- tables of the engine alone

    /** TASK_TEMPLATE_ID, VARIABLE_NAME, EXPRESSION_ID: a task that sets a template variable. */
    public static final String UPDATE_VAR_TASK = "Update_Var_Task";
    /** TASK_TEMPLATE_ID, CLASS_NAME: a task run by a class implementing workengine.task.Task. */
    public static final String EXTERNAL_TASK = "External_Task";
    /** TASK_TEMPLATE_ID, FROM_EXPR_ID, SUBJECT_EXPR_ID, MESSAGE_EXPR_ID: a send-mail task. */
    public static final String EMAIL_TASK_TEMPLATE = "Email_Task_Template";
    /** TASK_TEMPLATE_ID, CC_ADDRESS: the CC addresses of a send-mail task (as Email_To_Address). */
    public static final String EMAIL_CC_ADDRESS = "Email_CC_Address";
    /** EXPRESSION_ID, VARIABLE_NAME: an expression whose value is a template variable's. */
    public static final String VAR_OPR_EXPR = "Var_Opr_Expr";
    /** SCHEDULE_ID, WORKFLOW_TEMPLATE_ID: a workflow run at the times of a schedule. */
    public static final String SCHEDULED_WORKFLOW = "Scheduled_WorkFlow";

    public static final String TASK_TEMPLATE_ID = "TASK_TEMPLATE_ID";
    public static final String VARIABLE_NAME = "VARIABLE_NAME";
    public static final String EXPRESSION_ID = "EXPRESSION_ID";
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String FROM_EXPR_ID = "FROM_EXPR_ID";
    public static final String SUBJECT_EXPR_ID = "SUBJECT_EXPR_ID";
    public static final String MESSAGE_EXPR_ID = "MESSAGE_EXPR_ID";
    public static final String CC_ADDRESS_COLUMN = "CC_ADDRESS";
    public static final String SKIP_STATUS = "SKIP_STATUS";
    public static final String SCHEDULE_ID = "SCHEDULE_ID";
    public static final String WORKFLOW_TEMPLATE_ID = "WORKFLOW_TEMPLATE_ID";

    // ---------------------------------------------------------------- codes and names

    /** Template_Data types (column 3). */
    public static final String TYPE_INTEGER = "INTEGER";
    public static final String TYPE_STRING = "STRING";
    public static final String TYPE_BIGINT = "BIGINT";
    public static final String TYPE_DECIMAL = "DECIMAL";

    /** Relational operator codes of Bool_Num_Comp_Const / Bool_Num_Comp_Decimal (column 3). */
    public static final int OP_EQUAL = 10;
    public static final int OP_LESS_THAN = 11;
    public static final int OP_GREATER_THAN = 12;
    public static final int OP_LESS_EQUAL = 13;
    public static final int OP_GREATER_EQUAL = 14;
    public static final int OP_NOT_EQUAL = 15;

    /** Logical operator codes of Bool_Composed_Expr (column 3). */
    public static final int OP_AND = 1;
    public static final int OP_OR = 2;

    /** Templates.DESCRIPTION of the task templates the engine writes. */
    public static final String DESC_UPDATE_TASK = "Update Template Variable Task";
    public static final String DESC_EXTERNAL_TASK = "External Task";
    public static final String DESC_MAIL_TASK = "Send Mail Task";
    public static final String DESC_BUILTIN_WORKFLOW = "Built-in Work Flow";

    /** The workflow that sends the mail described by a message's Email_Task_Input rows. */
    public static final String EMAIL_WORKFLOW = "EMailTask";
    public static final String EMAIL_WORKFLOW_TASK = "EMailTask_SendMail";

    /** The TaskEngine_Task that runs the workflows of a schedule (Scheduled_WorkFlow). */
    public static final String SCHEDULED_WORKFLOW_TASK = "ScheduledWorkFlowTask";
    public static final String SCHEDULED_WORKFLOW_TASK_CLASS = ScheduledWorkFlowTask.class.getName();

    /** Name suffix of the string expression of the k-th to-address of a send-mail task. */
    public static final String TO_ADDRESS_SUFFIX = "_toaddress_";

    /** The Mail_Server row the mail-settings screen writes. */
    public static final String DEFAULT_MAIL_SERVER = "default-server";
}
