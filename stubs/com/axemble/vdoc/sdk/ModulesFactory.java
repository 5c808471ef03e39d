// Stand-in for the host platform's class: the same modules as Modules.
package com.axemble.vdoc.sdk;

/**
 * Access to the host modules.
 */
public class ModulesFactory extends Modules {
}
