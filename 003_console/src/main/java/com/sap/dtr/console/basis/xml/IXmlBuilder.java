/*
 * Declares a fluent contract for assembling XML request bodies. Every method except
 * createRequestBody returns IXmlBuilder, so a caller chains calls in the order the XML should read
 * and ends with createRequestBody. Element methods follow a naming scheme. Names starting with
 * open_ and close_ come in matching pairs for elements that take content, and names starting with
 * empty_ are for childless elements. The infix after the first underscore (DAV, XCM, IMS, or
 * nothing in the double-underscore names) groups elements by prefix. Generic methods taking
 * PropertyName or PropertyNamesList sit beside the fixed-name ones.
 */
package com.sap.dtr.console.basis.xml;

import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.deltav.HttpBody;
import com.sap.dtr.console.namespace.Namespace;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

/**
 * An XML builder which provides means to build valid requests according to DAV and Effective Versioning.
 */
public interface IXmlBuilder {
  /**
   * createRequestBody is the only method here that returns HttpBody rather than the builder, so no
   * builder call can be chained after it; callers reach it last.
   */
  HttpBody createRequestBody();

  /**
   * text is the only element-content method that takes an arbitrary String. The tag methods take
   * no arguments or take typed names.
   */
  IXmlBuilder text(String data);

  /**
   * The three PropertyName methods mirror the empty_/open_/close_ scheme for elements named at run
   * time instead of by a dedicated method.
   */
  IXmlBuilder emptyPropertyTag(PropertyName tagname);

  IXmlBuilder openPropertyTag(PropertyName tagname);

  /**
   * closePropertyTag takes the tag name again, so the caller supplies the same PropertyName it
   * gave the matching openPropertyTag.
   */
  IXmlBuilder closePropertyTag(PropertyName tagname);

  /**
   * The list variants take a whole PropertyNamesList in one call, in place of repeated
   * emptyPropertyTag calls.
   */
  IXmlBuilder emptyPropertyTags(PropertyNamesList propertyNames);

  /**
   * emptyExpandedPropertyTags has the same parameter as emptyPropertyTags and differs from it only
   * in name, so the output difference is up to the implementation.
   */
  IXmlBuilder emptyExpandedPropertyTags(PropertyNamesList propertyNames);

  IXmlBuilder startXml();

  /**
   * disableDefaultNamespaces and withNamespace both return the builder, so namespace setup chains
   * in the same call sequence as the elements.
   */
  IXmlBuilder disableDefaultNamespaces();

  /**
   * href takes a typed Href, while open_DAV_href and close_DAV_href let a caller write the same
   * element around text instead.
   */
  IXmlBuilder href(Href href);

  /**
   * withAttribute takes a plain name and value string pair and returns the builder, so it can be
   * chained directly after the call it is meant to qualify.
   */
  IXmlBuilder withAttribute(String attribute, String value);

  IXmlBuilder withNamespace(Namespace namespace);

  IXmlBuilder open_DAV_propfind();

  IXmlBuilder close_DAV_propfind();

  IXmlBuilder empty_DAV_propname();

  IXmlBuilder empty_DAV_allprop();

  IXmlBuilder open_DAV_prop();

  IXmlBuilder close_DAV_prop();

  IXmlBuilder open_DAV_property();

  IXmlBuilder close_DAV_property();

  /**
   * open_DAV_property, close_DAV_property and empty_DAV_property cover one name in all three
   * forms, so the element can be written with or without content.
   */
  IXmlBuilder empty_DAV_property();

  IXmlBuilder open_DAV_acl();

  IXmlBuilder close_DAV_acl();

  IXmlBuilder open_DAV_checkin();

  IXmlBuilder close_DAV_checkin();

  IXmlBuilder open_DAV_checkout();

  IXmlBuilder close_DAV_checkout();

  IXmlBuilder empty_DAV_keep_checked_out();

  IXmlBuilder empty_DAV_fork_ok();

  IXmlBuilder empty_DAV_apply_to_version();

  IXmlBuilder empty_DAV_unreserved();

  /**
   * empty_XCM_exclusive sits among the DAV checkout options but carries the XCM infix, so its
   * prefix differs from its neighbours.
   */
  IXmlBuilder empty_XCM_exclusive();

  IXmlBuilder open_DAV_activity_set();

  IXmlBuilder close_DAV_activity_set();

  IXmlBuilder open_DAV_href();

  IXmlBuilder close_DAV_href();

  IXmlBuilder open_DAV_propertyupdate();

  IXmlBuilder close_DAV_propertyupdate();

  IXmlBuilder open_DAV_set();

  IXmlBuilder close_DAV_set();

  IXmlBuilder open_DAV_displayname();

  IXmlBuilder close_DAV_displayname();

  IXmlBuilder open_XCM_discard();

  IXmlBuilder close_XCM_discard();

  IXmlBuilder open_XCM_discard_target();

  IXmlBuilder close_XCM_discard_target();

  IXmlBuilder empty_XCM_undo_discard();

  IXmlBuilder open_XCM_source_workspace();

  IXmlBuilder close_XCM_source_workspace();

  IXmlBuilder open_XCM_target_workspace();

  IXmlBuilder close_XCM_target_workspace();

  IXmlBuilder open_XCM_export();

  IXmlBuilder close_XCM_export();

  IXmlBuilder open_XCM_options();

  IXmlBuilder close_XCM_options();

  IXmlBuilder empty_XCM_include_history();

  IXmlBuilder open_XCM_relocate();

  IXmlBuilder close_XCM_relocate();

  IXmlBuilder open_XCM_target_rep_id();

  IXmlBuilder close_XCM_target_rep_id();

  IXmlBuilder open_XCM_substitutions();

  IXmlBuilder close_XCM_substitutions();

  IXmlBuilder open_XCM_entry();

  IXmlBuilder close_XCM_entry();

  IXmlBuilder empty_XCM_handles_segments();

  IXmlBuilder open_XCM_admin();

  IXmlBuilder close_XCM_admin();

  IXmlBuilder open_XCM_gc();

  IXmlBuilder close_XCM_gc();

  IXmlBuilder empty_XCM_preview();

  IXmlBuilder empty_XCM_preview_only();

  IXmlBuilder open_XCM_shorttext();

  IXmlBuilder close_XCM_shorttext();

  IXmlBuilder open_DAV_version_tree();

  IXmlBuilder close_DAV_version_tree();

  IXmlBuilder open_XCM_integrate();

  IXmlBuilder close_XCM_integrate();

  /**
   * open_XCM_source shares its local name with open__source further down, and only the infix
   * separates them; picking the wrong one changes the prefix of the element.
   */
  IXmlBuilder open_XCM_source();

  IXmlBuilder close_XCM_source();

  IXmlBuilder empty_XCM_keep_workspace_version();

  IXmlBuilder empty_XCM_force_integrate_version();

  IXmlBuilder open_XCM_integration_report();

  IXmlBuilder close_XCM_integration_report();

  IXmlBuilder open_XCM_activity_intersection_report();

  IXmlBuilder close_XCM_activity_intersection_report();

  IXmlBuilder open_XCM_select();

  IXmlBuilder close_XCM_select();

  IXmlBuilder open_XCM_where();

  IXmlBuilder close_XCM_where();

  /**
   * empty_XCM_isn_range comes alongside an open/close pair of the same name, giving a childless
   * form and a form with content.
   */
  IXmlBuilder empty_XCM_isn_range();

  IXmlBuilder open_XCM_isn_range();

  IXmlBuilder close_XCM_isn_range();

  IXmlBuilder open_XCM_folder_path();

  IXmlBuilder close_XCM_folder_path();

  IXmlBuilder open_XCM_not_integrated_in_ws();

  IXmlBuilder close_XCM_not_integrated_in_ws();

  /**
   * The integration_sequence_range pair is listed next to the from and to pairs, and those two are
   * generic enough to be nested under other range elements too.
   */
  IXmlBuilder open_XCM_integration_sequence_range();

  IXmlBuilder close_XCM_integration_sequence_range();

  IXmlBuilder open_XCM_from();

  IXmlBuilder close_XCM_from();

  IXmlBuilder open_XCM_to();

  IXmlBuilder close_XCM_to();

  IXmlBuilder open_XCM_mkpropagationlist();

  IXmlBuilder close_XCM_mkpropagationlist();

  IXmlBuilder open_XCM_populateproplist();

  IXmlBuilder close_XCM_populateproplist();

  IXmlBuilder open_XCM_add();

  IXmlBuilder close_XCM_add();

  IXmlBuilder open_XCM_replace();

  IXmlBuilder close_XCM_replace();

  IXmlBuilder open_XCM_remove();

  IXmlBuilder close_XCM_remove();

  /**
   * integration_date likewise has both an empty_ form and an open/close pair, while
   * enforced_integration_date below has only the pair.
   */
  IXmlBuilder empty_XCM_integration_date();

  IXmlBuilder open_XCM_integration_date();

  IXmlBuilder close_XCM_integration_date();

  IXmlBuilder empty_XCM_created_in_workspace_only();

  IXmlBuilder empty_XCM_include_propagation_lists();

  IXmlBuilder empty_XCM_propagation_lists_only();

  IXmlBuilder open_XCM_max_level();

  IXmlBuilder close_XCM_max_level();

  IXmlBuilder open_XCM_enforced_integration_date();

  IXmlBuilder close_XCM_enforced_integration_date();

  IXmlBuilder open_DAV_options();

  IXmlBuilder close_DAV_options();

  IXmlBuilder empty_DAV_workspace_collection_set();

  IXmlBuilder empty_DAV_activity_collection_set();

  IXmlBuilder empty_DAV_version_history_collection_set();

  IXmlBuilder empty_XCM_functionality_set();

  IXmlBuilder open_DAV_securityupdate();

  IXmlBuilder close_DAV_securityupdate();

  IXmlBuilder empty_DAV_chgpassword();

  /**
   * open_DAV_remove and open_XCM_remove share a local name under different infixes, so they are
   * separate methods rather than overloads.
   */
  IXmlBuilder open_DAV_remove();

  IXmlBuilder close_DAV_remove();

  IXmlBuilder open_XCM_list_collection();

  IXmlBuilder close_XCM_list_collection();

  IXmlBuilder open_XCM_return();

  IXmlBuilder close_XCM_return();

  IXmlBuilder empty_XCM_end_marker();

  IXmlBuilder open_XCM_for();

  IXmlBuilder close_XCM_for();

  IXmlBuilder open_XCM_item();

  IXmlBuilder close_XCM_item();

  IXmlBuilder open_XCM_versionsetgroup_query();

  IXmlBuilder close_XCM_versionsetgroup_query();

  IXmlBuilder open_XCM_activity_query();

  IXmlBuilder close_XCM_activity_query();

  IXmlBuilder open_XCM_collision_query();

  IXmlBuilder close_XCM_collision_query();

  IXmlBuilder open_XCM_workspace_query();

  IXmlBuilder close_XCM_workspace_query();

  IXmlBuilder open_XCM_workspace_set();

  IXmlBuilder close_XCM_workspace_set();

  IXmlBuilder open_XCM_collision_state();

  IXmlBuilder close_XCM_collision_state();

  IXmlBuilder open_XCM_collision_type();

  IXmlBuilder close_XCM_collision_type();

  IXmlBuilder open_XCM_group_state();

  IXmlBuilder close_XCM_group_state();

  IXmlBuilder open_XCM_group_creator();

  IXmlBuilder close_XCM_group_creator();

  IXmlBuilder open_XCM_group_member_creator();

  IXmlBuilder close_XCM_group_member_creator();

  IXmlBuilder open_XCM_group_external_state();

  IXmlBuilder close_XCM_group_external_state();

  IXmlBuilder open_XCM_group_type();

  IXmlBuilder close_XCM_group_type();

  IXmlBuilder open_XCM_element_set();

  IXmlBuilder close_XCM_element_set();

  IXmlBuilder open_XCM_base_version_set();

  IXmlBuilder close_XCM_base_version_set();

  IXmlBuilder open_XCM_mkvsgroup();

  IXmlBuilder close_XCM_mkvsgroup();

  IXmlBuilder open_XCM_populatevsgroup();

  IXmlBuilder close_XCM_populatevsgroup();

  IXmlBuilder open_XCM_group_specs();

  IXmlBuilder close_XCM_group_specs();

  IXmlBuilder open_XCM_group_spec();

  IXmlBuilder close_XCM_group_spec();

  IXmlBuilder open_XCM_integration();

  IXmlBuilder close_XCM_integration();

  IXmlBuilder open_XCM_propagation();

  IXmlBuilder close_XCM_propagation();

  IXmlBuilder open_XCM_member_of_group();

  IXmlBuilder close_XCM_member_of_group();

  IXmlBuilder open_XCM_not_member_of_group();

  IXmlBuilder close_XCM_not_member_of_group();

  IXmlBuilder open_XCM_user();

  IXmlBuilder close_XCM_user();

  IXmlBuilder open_XCM_name_prefix();

  IXmlBuilder close_XCM_name_prefix();

  /**
   * open_XCM_path and open__path likewise differ only by infix.
   */
  IXmlBuilder open_XCM_path();

  IXmlBuilder close_XCM_path();

  IXmlBuilder open_XCM_path_set();

  IXmlBuilder close_XCM_path_set();

  IXmlBuilder open_XCM_exclude_path_set();

  IXmlBuilder close_XCM_exclude_path_set();

  IXmlBuilder open_DAV_searchrequest();

  IXmlBuilder close_DAV_searchrequest();

  /**
   * The IMS infix appears only on this pair.
   */
  IXmlBuilder open_IMS_dtr_ims_query_complete_fetch();

  IXmlBuilder close_IMS_dtr_ims_query_complete_fetch();

  IXmlBuilder empty_XCM_opened_activities_only();

  IXmlBuilder empty_XCM_closed_activities_only();

  IXmlBuilder empty_XCM_non_empty_activities_only();

  IXmlBuilder open_XCM_mkbaseline();

  IXmlBuilder close_XCM_mkbaseline();

  IXmlBuilder open_XCM_macro_options();

  IXmlBuilder close_XCM_macro_options();

  IXmlBuilder open_XCM_execution();

  IXmlBuilder close_XCM_execution();

  IXmlBuilder empty_XCM_include_execution_times();

  IXmlBuilder open_XCM_macro_status();

  IXmlBuilder close_XCM_macro_status();

  IXmlBuilder open_XCM_macro_error();

  IXmlBuilder close_XCM_macro_error();

  /**
   * The double-underscore names carry no infix between the underscores. They describe
   * configuration, compartment, workspace and baseline data rather than request verbs.
   */
  IXmlBuilder open__configuration();

  IXmlBuilder close__configuration();

  IXmlBuilder open__config_description();

  IXmlBuilder close__config_description();

  IXmlBuilder open__build_server();

  IXmlBuilder close__build_server();

  IXmlBuilder open__buildspace();

  IXmlBuilder close__buildspace();

  IXmlBuilder open__sc_compartments();

  IXmlBuilder close__sc_compartments();

  IXmlBuilder open__sc_compartment();

  IXmlBuilder close__sc_compartment();

  IXmlBuilder open__compartment_description();

  IXmlBuilder close__compartment_description();

  IXmlBuilder open__source_state();

  IXmlBuilder close__source_state();

  /**
   * empty__repository is the childless counterpart of the open__repository and close__repository
   * pair further down.
   */
  IXmlBuilder empty__repository();

  IXmlBuilder open__location();

  IXmlBuilder close__location();

  IXmlBuilder open__dependencies();

  IXmlBuilder close__dependencies();

  IXmlBuilder open__used_compartment();

  IXmlBuilder close__used_compartment();

  IXmlBuilder open__build_variants();

  IXmlBuilder close__build_variants();

  IXmlBuilder open__build_variant();

  IXmlBuilder close__build_variant();

  /**
   * build_variant exists both as an open/close pair and as an empty_ form, while variant_mapping
   * has only the empty_ form.
   */
  IXmlBuilder empty__build_variant();

  IXmlBuilder open__variant_mappings();

  IXmlBuilder close__variant_mappings();

  IXmlBuilder empty__variant_mapping();

  IXmlBuilder open__description();

  IXmlBuilder close__description();

  IXmlBuilder open__latestLocalCompositeBaseline();

  IXmlBuilder close__latestLocalCompositeBaseline();

  IXmlBuilder open__latestLocalReleasedCompositeBaseline();

  IXmlBuilder close__latestLocalReleasedCompositeBaseline();

  IXmlBuilder open__protocol();

  IXmlBuilder close__protocol();

  IXmlBuilder open__host();

  IXmlBuilder close__host();

  IXmlBuilder open__port();

  IXmlBuilder close__port();

  IXmlBuilder open__context();

  IXmlBuilder close__context();

  IXmlBuilder open__creator_context();

  IXmlBuilder close__creator_context();

  IXmlBuilder open__client();

  IXmlBuilder close__client();

  IXmlBuilder open__base();

  IXmlBuilder close__base();

  IXmlBuilder open__compositeBaseline();

  IXmlBuilder close__compositeBaseline();

  IXmlBuilder open__workspace();

  IXmlBuilder close__workspace();

  IXmlBuilder open__srcWorkspaceID();

  IXmlBuilder close__srcWorkspaceID();

  IXmlBuilder open__arcWorkspaceID();

  IXmlBuilder close__arcWorkspaceID();

  IXmlBuilder open__path();

  IXmlBuilder close__path();

  IXmlBuilder open__baseline();

  IXmlBuilder close__baseline();

  IXmlBuilder open__srcBaselineID();

  IXmlBuilder close__srcBaselineID();

  IXmlBuilder open__arcBaselineID();

  IXmlBuilder close__arcBaselineID();

  IXmlBuilder open__repository();

  IXmlBuilder close__repository();

  IXmlBuilder open__connection();

  IXmlBuilder close__connection();

  IXmlBuilder open__info();

  IXmlBuilder close__info();

  IXmlBuilder open__base_composite_baseline();

  IXmlBuilder close__base_composite_baseline();

  IXmlBuilder open__state();

  IXmlBuilder close__state();

  /**
   * empty__is_archived has no open/close pair, so it can only be written as a childless element.
   */
  IXmlBuilder empty__is_archived();

  IXmlBuilder open__name();

  IXmlBuilder close__name();

  IXmlBuilder open__last_modified();

  IXmlBuilder close__last_modified();

  IXmlBuilder open__last_modifier();

  IXmlBuilder close__last_modifier();

  IXmlBuilder open__proposed_composite_baseline();

  IXmlBuilder close__proposed_composite_baseline();

  IXmlBuilder open__owner();

  IXmlBuilder close__owner();

  IXmlBuilder open__task_tracker();

  IXmlBuilder close__task_tracker();

  IXmlBuilder open__task_id();

  IXmlBuilder close__task_id();

  IXmlBuilder open__task_tracker_kind();

  IXmlBuilder close__task_tracker_kind();

  IXmlBuilder open__source();

  IXmlBuilder close__source();

  IXmlBuilder open__track();

  IXmlBuilder close__track();

  IXmlBuilder open__cms();

  IXmlBuilder close__cms();

  IXmlBuilder open__lock();

  IXmlBuilder close__lock();

  IXmlBuilder open_XCM_checked_out();

  IXmlBuilder close_XCM_checked_out();

  IXmlBuilder open_XCM_isn_set();

  IXmlBuilder close_XCM_isn_set();

  IXmlBuilder open_XCM_isn();

  IXmlBuilder close_XCM_isn();

  /**
   * empty_XCM_hide_deleted and the other empty_XCM_ option methods take no arguments, so their
   * presence in the chain is the only information they add.
   */
  IXmlBuilder empty_XCM_hide_deleted();

  IXmlBuilder open_XCM_sync_to_timestamp();

  IXmlBuilder close_XCM_sync_to_timestamp();

  /**
   * open_DAV_expand_property has a close_ partner but no empty_ form, so it is always written as a
   * pair around its content.
   */
  IXmlBuilder open_DAV_expand_property();

  IXmlBuilder close_DAV_expand_property();

  IXmlBuilder open_XCM_consolidation();

  /**
   * close_XCM_consolidation ends the last open/close pair. A pair added below it should keep the
   * same open_/close_ naming so callers can match the two halves.
   */
  IXmlBuilder close_XCM_consolidation();
}
