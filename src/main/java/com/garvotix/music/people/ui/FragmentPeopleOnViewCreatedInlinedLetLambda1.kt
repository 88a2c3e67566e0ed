package com.garvotix.music.people.ui

/**
 *
 * A function object to load people data
 *
 */
internal class FragmentPeopleOnViewCreatedInlinedLetLambda1(private val id: Int, private val people: FragmentPeople): Function0<Unit> {
  override fun invoke() = loadPeople()

  /**
   *
   * Method to execute load data in VM
   * use id to know what people need to select and use vm to get it
   *
   */
  private fun loadPeople(){
    // Each invocation starts a new load for the same id held by this object.
    people.vm.loadData(id)
  }
}
